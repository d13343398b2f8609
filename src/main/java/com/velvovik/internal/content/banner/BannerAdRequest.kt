/*
 * Holds the size and format state of a banner load request. Assigning adSize sets a view type
 * code, may switch the format between banner, inline banner and MREC, and clears the unit id when
 * the format changes. Layout params, compatibility checks and syncing from a prepared request all
 * go through that size.
 */
package com.velvovik.internal.content.banner

import android.view.ViewGroup
import com.velvovik.internal.ViewUtils
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize

internal open class BannerAdRequest(
    format: AdFormat, casId: String
) : NativeAdRequest(format, casId), MediationBannerAdRequest {

    // 0 banner, 1 leaderboard, 2 medium rectangle, 3 other sizes
    var adViewType = when (format) {
        AdFormat.MREC, AdFormat.NATIVE -> 2
        else -> 0
    }

    final override var adSize: AdSize = if (adViewType == 2) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER
        set(value) {
            // Assigning an equal size returns here, so neither the format nor unitId changes.
            if (field == value) return
            field = value
            // Nonstandard sizes are first snapped to the closest standard size. For example, a
            // size closest to LEADERBOARD gives 1, and one matching none of the three gives 3.
            adViewType = when (value.findClosestSize()) {
                AdSize.BANNER -> 0
                AdSize.LEADERBOARD -> 1
                AdSize.MEDIUM_RECTANGLE -> 2
                else -> 3
            }
            val previous = format
            // A NATIVE format is never changed. For example, setting MEDIUM_RECTANGLE on a BANNER
            // request gives type 2, switches the format to MREC and clears unitId, while
            // LEADERBOARD keeps BANNER and keeps the unit id.
            if (format != AdFormat.NATIVE) format = when {
                value.isInline -> AdFormat.INLINE_BANNER
                adViewType == 2 -> AdFormat.MREC
                else -> AdFormat.BANNER
            }
            // A unit id found for the old format is not the new one's
            if (format != previous) unitId = ""
        }

    final override val adSizeId: Int
        get() = adViewType

    override fun createAdLayout(): ViewGroup.LayoutParams {
        // Unlike the adaptive variant below, this passes the size type, so the layout can depend
        // on it.
        return ViewUtils.bannerLayout(adSize, AppServices.contextProvider.context, adViewType)
    }

    override fun createAdaptiveAdLayout(): ViewGroup.LayoutParams {
        return ViewUtils.bannerLayout(adSize, AppServices.contextProvider.context)
    }

    override fun onSuccess(ad: MediationBannerAd) {
        applyAdDefaults(ad)
        onAdLoadSuccess(this, ad)
    }

    override fun isCompatible(request: AdLoadRequest): Boolean {
        // Requests are compatible only when they are banner requests of exactly the same size.
        return request is MediationBannerAdRequest && request.adSize == adSize
    }

    override fun onPrepared(request: MediationAdUnitRequest) {
        super.onPrepared(request)
        // The prepared request's size goes through the setter above, so it can also change format
        // and unitId.
        if (request is MediationBannerAdRequest) adSize = request.adSize
    }
}
