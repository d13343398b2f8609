/*
 * Base of every network adapter: each entry point has a default that succeeds, does nothing, gives
 * no loader or fails, so an adapter overrides only what its network supports.
 */
package com.velvovik.mediation.core

import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationInitAdCallback

/**
 * A network adapter: initialises its network and creates a loader per format. A format the
 * network does not serve has no loader.
 */
abstract class MediationAdapterBase : DebugUnit {

    override val logTag: String
        get() = javaClass.simpleName

    /**
     * The adapter's configuration and init state.
     */
    open val config: MediationConfig = MediationConfig().also { it.adapter = this }

    /**
     * Initialises the network with the given parameters and reports to [callback].
     */
    open fun initialize(parameters: Map<String, String>, callback: MediationInitAdCallback) {
        // The default reports success at once on the calling thread and ignores the parameters.
        callback.onInitAdSuccess()
    }

    /**
     * Kotlin picks among these by the request's declared type; a request typed only as
     * MediationScreenAdRequest matches none of them.
     */
    open fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = null
    open fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = null
    open fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = null
    open fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? = null
    open fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = null

    /**
     * Called when `CAS.settings` changed (muted ad sounds, debug mode), for an adapter that
     * passes them on to its network; read the new values from `CAS.settings`.
     */
    open fun onSettingsChanged() {}

    /**
     * Collects bidding signals for [request]; a network without bidding fails it.
     */
    open fun collectSignals(request: MediationAdSignalRequest) {
        // Code 10 is the same failure code as a missing required unit id.
        request.onFailure(com.cleversolutions.ads.AdError(10, "$logTag does not support bidding"))
    }
}
