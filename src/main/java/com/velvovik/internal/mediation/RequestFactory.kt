/*
 * Picks the request class by format: ad-view formats get a banner request, native gets a native
 * request, and every other format gets a screen request. The isAdView test runs first.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.banner.BannerAdRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.sdk.AdFormat

object RequestFactory {
    /**
     * A new request of the kind that serves [format].
     */
    @JvmStatic
    fun create(format: AdFormat, casId: String): AdLoadRequest = when {
        format.isAdView -> BannerAdRequest(format, casId)
        format == AdFormat.NATIVE -> NativeAdRequest(casId)
        else -> ScreenAdRequest(format, casId)
    }
}
