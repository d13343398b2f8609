/*
 * Schedules a main-thread task per loaded ad that, after the format's delay, marks the ad expired
 * and calls its expiry callback. The task holds the ad weakly, so an ad that was already collected
 * is skipped.
 */
package com.velvovik.internal.content.wrapper

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference

/**
 * Expires each tracked ad [delay] seconds after it loaded, through its expiry callback. Ad views
 * refresh instead, so their delay is 0.
 */
class ExpiryTracker(format: AdFormat) {

    val delay: Int = if (format.isAdView) 0 else 3600

    fun track(ad: MediationAd) {
        if (delay <= 0) return
        val weak = WeakReference(ad)
        // Converts seconds to milliseconds, so 3600 becomes 3,600,000.
        CASHandler.main(delay * 1000) {
            val expired = weak.get() ?: return@main
            if (expired is MediationAdBase) expired.isExpired = true
            expired.expiresCallback?.onAdExpired(expired)
        }
    }
}
