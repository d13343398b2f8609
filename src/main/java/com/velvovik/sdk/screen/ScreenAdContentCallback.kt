/*
 * Callbacks for the lifecycle of a full-screen ad. Every method has an empty default, so an
 * implementer overrides only the events it needs, as Rec does. Successful events carry the ad's
 * content info, and failures carry the ad format and an AdError.
 */
package com.velvovik.sdk.screen

import com.cleversolutions.ads.AdError
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat

interface ScreenAdContentCallback {
    fun onAdLoaded(info: AdContentInfo) {}
    fun onAdFailedToLoad(format: AdFormat, error: AdError) {}
    fun onAdShowed(info: AdContentInfo) {}
    fun onAdFailedToShow(format: AdFormat, error: AdError) {}
    fun onAdClicked(info: AdContentInfo) {}
    fun onAdDismissed(info: AdContentInfo) {}
}
