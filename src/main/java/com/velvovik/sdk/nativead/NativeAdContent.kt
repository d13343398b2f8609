/*
 * What an app reads from a loaded native ad: nullable text and image assets, a rating, an expiry
 * flag, and destroy for when the app is done with it.
 */
package com.velvovik.sdk.nativead

import android.graphics.drawable.Drawable
import android.net.Uri

/**
 * The assets of a loaded native ad.
 */
interface NativeAdContent {
    val headline: String?
    val body: String?
    val callToAction: String?
    val advertiser: String?
    val store: String?
    val price: String?
    val adLabel: String?
    val reviewCount: String?
    val icon: Drawable?
    val iconUri: Uri?
    val starRating: Double?
    val isExpired: Boolean
    fun destroy()
}
