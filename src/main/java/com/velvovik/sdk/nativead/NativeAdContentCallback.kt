/*
 * Load results must be handled; show failures and clicks have empty defaults, so an app overrides
 * them only when it cares.
 */
package com.velvovik.sdk.nativead

import com.cleversolutions.ads.AdError
import com.velvovik.sdk.AdContentInfo

interface NativeAdContentCallback {
    fun onNativeAdLoaded(nativeAd: NativeAdContent, info: AdContentInfo)
    fun onNativeAdFailedToLoad(error: AdError)
    fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError) {}
    fun onNativeAdClicked(nativeAd: NativeAdContent, info: AdContentInfo) {}
}
