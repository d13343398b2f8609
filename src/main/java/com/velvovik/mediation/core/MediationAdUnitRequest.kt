/*
 * Describes one ad unit load to an adapter and takes its result. The base request carries format,
 * floor, bid response and ids but can only fail; forBannerAd, forNativeAd and forScreenAd give the
 * typed request whose onSuccess takes the matching ad.
 */
package com.velvovik.mediation.core

import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.AdFormat

interface MediationAdUnitRequest {
    val format: AdFormat
    val floor: Double
    val bidResponse: String?
    val unitId: String
    val logTag: String

    /**
     * The unit id for [key], or null; a missing required id fails the request with code 10.
     */
    fun getUnitId(key: String, isRequired: Boolean, isNative: Boolean): String?

    fun forBannerAd(): MediationBannerAdRequest
    fun forNativeAd(): MediationNativeAdRequest
    fun forScreenAd(): MediationScreenAdRequest

    fun onFailure(error: AdError)
}

/**
 * Separate from ad requests: bidding signals come back as a string, with no format or unit.
 */
interface MediationAdSignalRequest {
    fun onSuccess(signalsData: String)
    fun onFailure(error: AdError)
}

interface MediationBannerAdRequest : MediationAdUnitRequest {
    val adSize: AdSize
    val adSizeId: Int
    fun createAdLayout(): ViewGroup.LayoutParams
    fun createAdaptiveAdLayout(): ViewGroup.LayoutParams
    fun onSuccess(ad: MediationBannerAd)
}

interface MediationNativeAdRequest : MediationAdUnitRequest {
    val adChoicesPlacement: Int
    val isStartVideoMuted: Boolean
    fun onSuccess(ad: MediationNativeAdContent)
}

interface MediationScreenAdRequest : MediationAdUnitRequest {
    val isStartVideoMuted: Boolean
    fun onSuccess(ad: MediationScreenAd)
}

/**
 * The three screen kinds add nothing; they only let an adapter overload loadAd per format.
 */
interface MediationInterstitialAdRequest : MediationScreenAdRequest

interface MediationRewardedAdRequest : MediationScreenAdRequest

interface MediationAppOpenAdRequest : MediationScreenAdRequest
