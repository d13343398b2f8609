/*
 * Filters mediation events by identity against the loader's currentAd and forwards only matching
 * ones to the loader's handlers. This way a replaced ad's late callbacks reach nothing.
 */
package com.velvovik.internal.content.wrapper

import android.app.Activity
import com.velvovik.internal.content.AdContentLoader
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.cleversolutions.ads.AdError

/**
 * The listener of one rendered ad: it hands the ad's events to [loader] while that ad is the
 * loader's current one, and drops the late events of an ad that was replaced.
 */
class AdListenerWrapper(private val loader: AdContentLoader) : MediationAdListener {

    /**
     * Uses reference equality, so an equal but different ad object is still treated as stale.
     */
    private fun isCurrent(ad: MediationAd) = loader.currentAd === ad

    override fun onAdShowed(ad: MediationAd) {
        if (isCurrent(ad)) loader.onAdShowed(ad)
    }

    override fun onAdImpression(ad: MediationAd) {
        if (isCurrent(ad)) loader.onAdImpression(ad)
    }

    override fun onAdClicked(ad: MediationAd) {
        if (isCurrent(ad)) loader.onAdClicked(ad)
    }

    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        if (isCurrent(ad)) loader.onAdFailedToShow(ad, error)
    }

    override fun onAdDismissed(ad: MediationAd) {
        if (isCurrent(ad)) loader.onAdDismissed(ad)
    }

    override fun onUserEarnedReward(ad: MediationAd) {
        if (isCurrent(ad)) loader.onUserEarnedReward(ad)
    }

    /**
     * Not filtered: any ad asking for an activity gets the loader's answer, whether it is current
     * or not.
     */
    override fun requireUIContext(ad: MediationAd): Activity? = loader.requireUIContext(ad)
}
