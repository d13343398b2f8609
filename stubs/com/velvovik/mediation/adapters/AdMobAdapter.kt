// Stand-in for the real ad network: its ad services are not rebuilt; this adapter builds plain local ads.
package com.velvovik.mediation.adapters

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat

/**
 * The adapter the registry finds under the network name "AdMob" (source 0). The obsolete init*
 * calls stay unimplemented, so the SDK always asks [loadAd] for a loader.
 */
class AdMobAdapter : MediationAdapter() {

    /**
     * The real network's init is not rebuilt: it always succeeds.
     */
    override fun initialize(parameters: Map<String, String>, callback: MediationInitAdCallback) {
        callback.onInitAdSuccess()
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader =
        StandInLoader { it.forBannerAd().onSuccess(StandInBannerAd(it.forBannerAd())) }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader =
        StandInLoader { it.forScreenAd().onSuccess(StandInScreenAd(it)) }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader =
        StandInLoader { it.forScreenAd().onSuccess(StandInScreenAd(it)) }

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader =
        StandInLoader { it.forScreenAd().onSuccess(StandInScreenAd(it)) }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader =
        StandInLoader { it.forNativeAd().onSuccess(StandInNativeAd(it)) }
}

/**
 * Loads from the request alone: an empty unit id is a configuration error, a unit id containing
 * "nofill" gets no fill, any other gets the ad [build] makes and reports.
 */
internal class StandInLoader(
    private val build: (MediationAdUnitRequest) -> Unit
) : MediationAdLoaderWork {

    override fun loadAd(request: MediationAdUnitRequest) {
        val unitId = request.unitId
        when {
            unitId.isEmpty() ->
                request.onFailure(AdError(10, "${request.format.label} unit id is empty"))
            unitId.contains("nofill") -> request.onFailure(AdError.NO_FILL)
            else -> build(request)
        }
    }
}

/**
 * Marks [ad] as this network's ad for [request]: its unit id, source 0 and a fixed price per format
 * (CPM in USD, a stand-in value).
 */
internal fun initStandInAd(ad: MediationAdBase, request: MediationAdUnitRequest) {
    ad.unitId = request.unitId
    ad.sourceId = 0
    ad.costPerMille = when (request.format) {
        AdFormat.INTERSTITIAL -> 4.0
        AdFormat.REWARDED -> 8.0
        AdFormat.APP_OPEN -> 3.0
        AdFormat.NATIVE -> 1.5
        AdFormat.MREC -> 1.2
        else -> 1.0
    }
    ad.revenuePrecision = 2
}
