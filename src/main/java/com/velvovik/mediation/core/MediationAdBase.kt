/*
 * Backs each MediationAd member with a plain field, defaulting to empty, zero or null.
 */
package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdExpiredCallback
import com.velvovik.mediation.api.MediationAdListener

abstract class MediationAdBase : MediationAd {
    override var unitId: String = ""
    override var sourceId: Int = 33
    override var sourceName: String = ""
    override var costPerMille: Double = 0.0
    override var revenuePrecision: Int = 0
    override var isExpired: Boolean = false
    override var listener: MediationAdListener? = null
    override var expiresCallback: MediationAdExpiredCallback? = null

    /**
     * Only the callbacks are cleared, so the ad no longer holds its listener; price and ids
     * remain.
     */
    override fun destroy() {
        listener = null
        expiresCallback = null
    }
}
