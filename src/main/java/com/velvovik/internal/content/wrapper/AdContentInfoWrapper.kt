/*
 * Holds the info the app reads about an ad: empty names and zero revenue until setAd copies the
 * values from a MediationAd.
 */
package com.velvovik.internal.content.wrapper

import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdNetwork

/**
 * The info of an ad of [format], taken from the ad given to [setAd].
 */
class AdContentInfoWrapper(override val format: AdFormat) : AdContentInfo {
    override var sourceName: String = ""
        private set
    override var sourceUnitId: String = ""
        private set
    override var revenue: Double = 0.0
        private set
    override var revenuePrecision: Int = 0
        private set

    fun setAd(ad: MediationAd) {
        sourceName = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
        sourceUnitId = ad.unitId
        // Cost per mille divided by 1000 gives the revenue of one impression; for example, 2.5
        // becomes 0.0025.
        revenue = ad.costPerMille / 1000.0
        revenuePrecision = ad.revenuePrecision
    }

    /**
     * Prints the format, the source name, the unit id in brackets, and the revenue after a dollar
     * sign.
     */
    override fun toString(): String = "$format from $sourceName [$sourceUnitId] \$$revenue"
}
