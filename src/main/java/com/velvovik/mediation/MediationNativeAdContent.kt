/*
 * Base for a network's native ad: the adapter fills the asset properties, overrides the view
 * factories only when its network supplies AdChoices or media views, and must write
 * onRenderedInView. Listener, expiry and destroy come from MediationAdBase.
 */
package com.velvovik.mediation

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.velvovik.sdk.nativead.NativeAdContent

/**
 * A native ad of a network: its assets, the views it creates, and the hook called once it is
 * rendered in the app's views.
 */
abstract class MediationNativeAdContent : MediationAdBase(), NativeAdContent {
    override var headline: String? = null
    override var body: String? = null
    override var callToAction: String? = null
    override var advertiser: String? = null
    override var store: String? = null
    override var price: String? = null
    override var adLabel: String? = null
    override var reviewCount: String? = null
    override var icon: Drawable? = null
    override var iconUri: Uri? = null
    override var starRating: Double? = null

    var isImpressionRecorded = false

    /**
     * Minimum height in dp of a template that shows the media.
     */
    open val mediaContentHeightRequired: Int
        get() = 0

    /**
     * Width over height; the default 16:9 gives about 1.78, so a 320 px wide media is about 180 px
     * tall.
     */
    open val mediaContentAspectRatio: Float
        get() = 16f / 9f

    /**
     * Null means the network has no AdChoices view to place.
     */
    open fun createAdChoicesContentView(context: Context): View? = null

    /**
     * Null means the network has no media view of its own.
     */
    open fun createMediaContentView(context: Context): View? = null

    /**
     * Called once the assets are bound into [view]; the network tracks the views here.
     */
    abstract fun onRenderedInView(
        view: ViewGroup,
        nativeBox: ViewGroup,
        assetViews: NativeAdAssetViews,
        listener: MediationAdListener
    )
}
