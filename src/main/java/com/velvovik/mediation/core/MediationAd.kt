/*
 * The common face of every loaded ad: source and unit identity, price fields the adapter may set,
 * an expiry flag, and listener and expiry hooks that MediationAdBase clears in destroy.
 */
package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdExpiredCallback
import com.velvovik.mediation.api.MediationAdListener

/**
 * An ad content loaded by a network. [sourceId] 33 means "not set by the adapter", 32 a network
 * that supplies its own [sourceName].
 */
interface MediationAd {
    var sourceId: Int
    var sourceName: String
    val unitId: String
    var costPerMille: Double
    var revenuePrecision: Int
    val isExpired: Boolean
    var listener: MediationAdListener?
    var expiresCallback: MediationAdExpiredCallback?
    fun destroy()
}
