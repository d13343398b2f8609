/*
 * Receives the events of one shown ad, each with the ad as its first argument, so one listener can
 * tell ads apart; requireUIContext lets the ad ask for its activity.
 */
package com.velvovik.mediation.api

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.core.MediationAd

/**
 * Events of a loaded ad, reported by the network's ad.
 */
interface MediationAdListener {
    fun onAdShowed(ad: MediationAd)
    fun onAdImpression(ad: MediationAd)
    fun onAdClicked(ad: MediationAd)
    fun onAdFailedToShow(ad: MediationAd, error: AdError)
    fun onAdDismissed(ad: MediationAd)
    fun onUserEarnedReward(ad: MediationAd)

    /**
     * The activity a screen ad is shown on, or null when there is none.
     */
    fun requireUIContext(ad: MediationAd): Activity?
}
