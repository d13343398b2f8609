/*
 * Lets the holder of an ad learn that the loaded ad went stale.
 */
package com.velvovik.mediation.api

import com.velvovik.mediation.core.MediationAd

fun interface MediationAdExpiredCallback {
    fun onAdExpired(ad: MediationAd)
}
