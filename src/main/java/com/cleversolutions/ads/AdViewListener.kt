/*
 * Banner events are sent with the view that raised them. Empty defaults let a listener override
 * only the ones it uses.
 */
package com.cleversolutions.ads

import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.sdk.AdContentInfo

interface AdViewListener {
    fun onAdViewLoaded(view: CASBannerView) {}
    fun onAdViewFailed(view: CASBannerView, error: AdError) {}
    fun onAdViewClicked(view: CASBannerView) {}
    fun onAdViewPresented(view: CASBannerView, info: AdContentInfo) {}
}
