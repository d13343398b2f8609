/*
 * Holds the native settings for a load, AdChoices placement (default 1) and muted video start
 * (default true), beside the format and casId of AdLoadRequest.
 */
package com.velvovik.internal.content.nativead

import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat

internal open class NativeAdRequest(format: AdFormat, casId: String)
    : AdLoadRequest(format, casId), MediationNativeAdRequest {

    constructor(casId: String) : this(AdFormat.NATIVE, casId)

    override var adChoicesPlacement = 1
    override var isStartVideoMuted = true

    override fun onSuccess(ad: MediationNativeAdContent) {
        // Defaults are applied before onAdLoadSuccess reports the ad.
        applyAdDefaults(ad)
        onAdLoadSuccess(this, ad)
    }

    override fun onPrepared(request: MediationAdUnitRequest) {
        // A native request supplies both settings and a screen request only the mute flag; any
        // other type leaves both unchanged.
        if (request is MediationNativeAdRequest) {
            adChoicesPlacement = request.adChoicesPlacement
            isStartVideoMuted = request.isStartVideoMuted
        } else if (request is MediationScreenAdRequest) {
            isStartVideoMuted = request.isStartVideoMuted
        }
    }
}
