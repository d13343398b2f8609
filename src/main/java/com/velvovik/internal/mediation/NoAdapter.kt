/*
 * Stands in for any network whose adapter class could not be made. It is compared by identity, and
 * its initialize always fails with an internal error.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdapterBase
import com.cleversolutions.ads.AdError

/**
 * The adapter of a network that is not on the class path: it fails to initialise and has no
 * loader for any format.
 */
object NoAdapter : MediationAdapterBase() {
    override fun initialize(parameters: Map<String, String>, callback: MediationInitAdCallback) {
        callback.onInitAdFailure(AdError(AdError.INTERNAL_ERROR, "Adapter not found"))
    }
}
