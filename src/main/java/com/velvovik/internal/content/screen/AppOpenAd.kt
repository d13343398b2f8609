/*
 * Loads app-open ads on top of the shared full-screen base and adds two things. Load results go to
 * the request's loadCallback once, after which the callback is cleared. isDirectLoaderAllowed can
 * skip mediation weights and bind an AdMob adapter with a single ad unit straight onto the
 * request.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.ErrorMessages
import com.velvovik.internal.mediation.NoAdapter
import com.velvovik.internal.mediation.LaunchMediationInfo
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork

class AppOpenAd(context: Context?, casId: String)
    : BaseScreenAd(context, casId, AdFormat.APP_OPEN) {

    override fun onContentFailed(error: AdError) {
        // Base cleanup runs before the one-shot loadCallback fires, and clearing the callback
        // afterwards stops a later result from reaching it again.
        super.onContentFailed(error)
        (request as ScreenAdRequest).loadCallback?.onAdFailedToLoad(error)
        (request as ScreenAdRequest).loadCallback = null
    }

    override fun onContentLoaded(ad: MediationAd) {
        super.onContentLoaded(ad)
        val callback = (request as ScreenAdRequest).loadCallback
        callback?.onAdLoaded()
        (request as ScreenAdRequest).loadCallback = null
    }

    override fun isDirectLoaderAllowed(config: MediationConfig): Boolean {
        val format = request.format
        // The direct path applies only to the app-open format and only when the config has no load
        // weight for it; otherwise false leaves the normal mediation flow in place.
        if (format != AdFormat.APP_OPEN || config.loadWeights[format.value] != null) {
            return false
        }
        val unit: String?
        if (AppServices.isTestAdMode()) {
            // Test ad mode uses a fixed unit and skips the config check.
            unit = "ca-app-pub-3940256099942544/9257395921"
        } else {
            unit = config.admobAppOpenAd
            // A missing unit, or one without a '/', is rejected so that mediation is used instead.
            if (unit == null || !unit.contains('/')) return false
        }

        val info = LaunchMediationInfo(AdNetwork.ADMOB, "AdMob", "Direct", 24)
        val adapter = AppServices.adapterFactory.create(info.adapterName, info.loaderName)
        // launchInfo and adapter are set on the request only when the factory returns a real
        // adapter; otherwise an error is logged and mediation is used.
        if (adapter !== NoAdapter) {
            info.setParameter(format.field + "_AdUnit", unit)
            request.launchInfo = info
            request.adapter = adapter
            return true
        }
        Log.println(Log.ERROR, "CAS.AI", "$logTag: " + ErrorMessages.adapterMissing(info))
        return false
    }
}
