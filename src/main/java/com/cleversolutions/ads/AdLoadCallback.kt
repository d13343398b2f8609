/*
 * Two load-result interfaces: AdLoadCallback names the AdType and gives the error as text, while
 * LoadAdCallback carries an AdError.
 */
package com.cleversolutions.ads

/**
 * Load events of interstitial and rewarded ads that have no screen callback.
 */
interface AdLoadCallback {
    fun onAdLoaded(type: AdType)
    fun onAdFailedToLoad(type: AdType, error: String)
}

/**
 * One load result of an app open ad.
 */
interface LoadAdCallback {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdError)
}
