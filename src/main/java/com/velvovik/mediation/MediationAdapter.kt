/*
 * Extends the adapter base with the older per-format agent calls, which take the launch info
 * instead of a request; only banner, interstitial and rewarded have one.
 */
package com.velvovik.mediation

import com.cleversolutions.ads.AdSize
import com.velvovik.internal.mediation.LaunchMediationInfo
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase

/**
 * An adapter that may still create its ads through the obsolete agent calls. Each throws
 * NotImplementedError unless the adapter overrides it; the loader then falls back to `loadAd`.
 */
abstract class MediationAdapter : MediationAdapterBase() {
    /**
     * The banner agent returned is also its own loader and banner ad, see MediationBannerAgent.
     */
    open fun initBanner(info: LaunchMediationInfo, size: AdSize): MediationBannerAgent =
        throw NotImplementedError()

    open fun initInterstitial(info: LaunchMediationInfo): MediationAdLoader =
        throw NotImplementedError()

    open fun initRewarded(info: LaunchMediationInfo): MediationAdLoader =
        throw NotImplementedError()
}
