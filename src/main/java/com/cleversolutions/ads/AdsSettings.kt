/*
 * Global SDK settings exposed through CAS.settings. debugMode, for one, gates the debug log lines
 * of the request handlers, the load queue and the show-after-load task.
 */
package com.cleversolutions.ads

interface AdsSettings {
    var userConsent: Int
    fun getAdditionalConsent(consentId: Int): Int
    fun getVendorConsent(vendorId: Int): Int
    var ccpaStatus: Int
    var taggedAudience: Int
    var mutedAdSounds: Boolean
    var debugMode: Boolean
    var testDeviceIDs: Set<String>
    var trialAdFreeInterval: Int
    var interstitialInterval: Int
    var allowInterstitialAdsWhenVideoCostAreLower: Boolean
    var analyticsCollectionEnabled: Boolean
    var loadingMode: Int
    var bannerRefreshInterval: Int
    fun restartInterstitialInterval()
}
