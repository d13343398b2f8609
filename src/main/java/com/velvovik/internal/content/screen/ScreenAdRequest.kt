/*
 * Carries per-request state for full-screen ads and serves as the mediation request for the
 * app-open, interstitial and rewarded formats. The screen ad classes read and clear the callback
 * fields. startVideoMuted overrides the global muted-sound setting only when it is set.
 */
package com.velvovik.internal.content.screen

import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.android.CAS

class ScreenAdRequest(format: AdFormat, casId: String)
    : AdLoadRequest(format, casId), MediationAppOpenAdRequest, MediationInterstitialAdRequest,
    MediationRewardedAdRequest {

    @JvmField var screenCallback: ScreenAdContentCallback? = null
    @JvmField var adCallback: AdCallback? = null
    @JvmField var loadCallback: LoadAdCallback? = null
    @JvmField var startVideoMuted: Boolean? = null

    /**
     * Example: with startVideoMuted null and mutedAdSounds true the result is true, while
     * startVideoMuted false gives false.
     */
    override val isStartVideoMuted: Boolean
        get() = startVideoMuted ?: CAS.settings.mutedAdSounds

    override fun onSuccess(ad: MediationScreenAd) {
        // Prepared with the request's defaults before success is reported.
        applyAdDefaults(ad)
        onAdLoadSuccess(this, ad)
    }

    /**
     * Copies the mute override only from another ScreenAdRequest; any other request type leaves it
     * unchanged.
     */
    override fun onPrepared(request: MediationAdUnitRequest) {
        val richRequest = request as? ScreenAdRequest
        if (richRequest != null) {
            this.startVideoMuted = richRequest.startVideoMuted
        }
    }
}
