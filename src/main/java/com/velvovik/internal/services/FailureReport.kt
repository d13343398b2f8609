/*
 * Writes one warning line when constructed, naming the reason, format, CAS id and adapter, plus
 * the loader and unit when known. The object keeps no state.
 */
package com.velvovik.internal.services

import android.util.Log
import com.velvovik.internal.mediation.LaunchMediationInfo
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

/**
 * A report of a load failure worth a look (a cause, a bid, a config problem): one warning line
 * in the log. Nothing is sent anywhere.
 */
class FailureReport(
    reason: Int,
    format: AdFormat,
    casId: String,
    error: AdError,
    adapterName: String,
    info: LaunchMediationInfo?
) {
    init {
        // For example, " (Foo loader, unit 'Core')" is appended only when info is given.
        val loader = if (info != null) " (${info.loaderName} loader, unit '${info.unitName}')" else ""
        Log.println(
            Log.WARN, "CAS.AI",
            "Failure report [reason $reason] ${format.label} of $casId > $adapterName$loader: $error"
        )
    }
}
