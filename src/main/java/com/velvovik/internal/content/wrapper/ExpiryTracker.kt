package com.velvovik.internal.content.wrapper

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import java.lang.ref.WeakReference

/**
 * Expires a held ad [delay] seconds after it loaded, through its expiry callback. Ad views
 * refresh instead, so their delay is 0.
 */
class ExpiryTracker(format: AdFormat) {

    val delay: Int = if (format.isAdView) 0 else 3600

    private var job: CASJob? = null

    fun track(ad: MediationAd) {
        if (delay <= 0) return
        job?.cancelJob()
        val weak = WeakReference(ad)
        job = CASHandler.main(delay * 1000) {
            val expired = weak.get() ?: return@main
            if (expired is MediationAdBase) expired.isExpired = true
            expired.expiresCallback?.onAdExpired(expired)
        }
    }
}
