/*
 * Receives bidding signals as a string, or the error when collecting them failed.
 */
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError

interface MediationAdSignalCallback {
    fun onSignalAdSuccess(signalsData: String)
    fun onSignalAdFailure(error: AdError)
}
