/*
 * A banner ad hands back a view built from the request, while a screen ad shows itself and reports
 * through the listener it is given.
 */
package com.velvovik.mediation.core

import android.view.View
import com.velvovik.mediation.api.MediationAdListener

interface MediationBannerAd : MediationAd {
    fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View
}

interface MediationScreenAd : MediationAd {
    /**
     * Shows the ad on [listener]'s activity and reports its events to [listener].
     */
    fun showScreen(listener: MediationAdListener)
}

/**
 * An ad that is shown once and never reloaded in place.
 */
interface MediationSingleAd : MediationAd
