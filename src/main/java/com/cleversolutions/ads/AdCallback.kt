/*
 * Empty defaults let a listener override only the show events it needs. AdPaidCallback adds a
 * required revenue event.
 */
package com.cleversolutions.ads

import com.velvovik.sdk.AdContentInfo

/**
 * Events of one show of a screen ad.
 */
interface AdCallback {
    fun onShown(info: AdContentInfo) {}
    fun onShowFailed(message: String) {}
    fun onClicked() {}
    fun onComplete() {}
    fun onClosed() {}
}

interface AdPaidCallback : AdCallback {
    fun onAdRevenuePaid(info: AdContentInfo)
}
