/*
 * Base listener for a loaded ad. It receives the mediation events, records what happened as state
 * bits, logs in debug mode, and builds the content info the app sees. Impression reports pass from
 * onAdImpression to notifyImpression and then to onAdRevenue, and a subclass may override each of
 * these hooks.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.wrapper.AdContentInfoWrapper
import com.velvovik.internal.content.wrapper.ExpiryTracker
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationAdExpiredCallback
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdContentInfo
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

/**
 * Stands between the events of the loaded ad and the app. [state] bits: 1 shown, 2 impression,
 * 16 on screen, 32 view attached; they describe the ad delivered last.
 */
abstract class AdRequestHandler(
    @JvmField val request: AdLoadRequest
) : MediationAdListener, MediationAdExpiredCallback {

    open val logTag: String
        get() = request.format.label

    @Volatile
    var state = 0

    var expiry = ExpiryTracker(request.format)

    /**
     * The info of the ad delivered last; it outlives the clear of that ad.
     */
    var lastInfo: AdContentInfoWrapper? = null

    val contentInfo: AdContentInfo
        get() {
            // The wrapper is made on first read and then kept. For a loader it is refreshed from
            // currentAd on every read, so it follows the ad delivered last.
            val info = lastInfo ?: AdContentInfoWrapper(request.format).also { lastInfo = it }
            (this as? AdContentLoader)?.currentAd?.let { info.setAd(it) }
            return info
        }

    fun addState(bit: Int) {
        state = state or bit
    }

    /**
     * True only when none of the given bits is set. With several bits, for example 1 or 16, it is
     * true only when both are clear.
     */
    fun isBitClear(bit: Int): Boolean = (state and bit) == 0

    /**
     * Retry helps only with a missing connection or no fill.
     */
    open fun isRetryAllowed(errorCode: Int): Boolean =
        errorCode == AdError.NO_CONNECTION_CODE || errorCode == AdError.NO_FILL_CODE

    /**
     * Source id 32 takes the ad's own name, and any other id takes the AdNetwork display name.
     * AdContentInfoWrapper picks names the same way.
     */
    private fun sourceName(ad: MediationAd): String =
        if (ad.sourceId == 32) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)

    private fun debug(ad: MediationAd, event: String) {
        if (CAS.settings.debugMode)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag > ${sourceName(ad)}: $event")
    }

    override fun onAdShowed(ad: MediationAd) {
        addState(1 or 16)
        debug(ad, "Shown")
    }

    override fun onAdImpression(ad: MediationAd) {
        // Only the first impression report passes while bit 2 stays set, so a repeated report does
        // not reach notifyImpression again.
        if (!isBitClear(2)) return
        addState(2)
        notifyImpression()
    }

    open fun notifyImpression() {
        onAdRevenue()
    }

    open fun onAdRevenue() {
        val info = contentInfo
        if (CAS.settings.debugMode)
            // Revenue is printed with AppServices.formatForPrice, after a dollar sign.
            Log.println(
                Log.DEBUG, "CAS.AI",
                "$logTag > ${info.sourceName}: Impression \$${AppServices.formatForPrice.format(info.revenue)}"
            )
    }

    override fun onAdClicked(ad: MediationAd) {
        debug(ad, "Clicked")
    }

    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        handleAdFailedToShow(ad, error)
    }

    open fun handleAdFailedToShow(ad: MediationAd, error: AdError) {
        // This is logged at warning level even when debug mode is off.
        Log.println(Log.WARN, "CAS.AI", "$logTag > ${sourceName(ad)}: Show failed: $error")
    }

    override fun onAdDismissed(ad: MediationAd) {
        debug(ad, "Closed")
    }

    override fun onUserEarnedReward(ad: MediationAd) {
        debug(ad, "User earned reward")
    }

    /**
     * The activity the app shows now.
     */
    override fun requireUIContext(ad: MediationAd): Activity? =
        AppServices.screenService.resumedActivity
}
