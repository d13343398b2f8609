/*
 * Two adapters that fail on purpose, for tests of a failed network setup and a crashing loader.
 * One reports setup failure code 10 through the init callback; the other returns an interstitial
 * loader whose loadAd throws.
 */
package com.velvovik.mediation.adapters

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest

/** A second network, "Refused": its setup fails with code 10, a reported failure. */
class RefusedAdapter : MediationAdapter() {
    override fun initialize(parameters: Map<String, String>, callback: MediationInitAdCallback) =
        callback.onInitAdFailure(AdError(10))
}

/** A network, "Throwing", whose interstitial loader throws on the IO thread it runs on. */
class ThrowingAdapter : MediationAdapter() {
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader =
        object : MediationAdLoaderWork {
            // error throws IllegalStateException with this message.
            override fun loadAd(request: MediationAdUnitRequest) = error("broken loader")
        }
}
