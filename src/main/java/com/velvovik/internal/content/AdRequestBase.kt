/*
 * Base of load requests. It holds the CAS id, launch info, parameters and start time, and acts as
 * a one-shot timeout job whose active state is the presence of its handler.
 */
package com.velvovik.internal.content

import android.os.Handler
import com.velvovik.internal.mediation.LaunchMediationInfo
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError

/**
 * The parts of a load request that do not depend on the format. As a job it is the timeout of a
 * signal collection: one that has not answered when it runs fails.
 */
abstract class AdRequestBase(@JvmField var casId: String) : CASJob {

    var launchInfo: LaunchMediationInfo? = null

    var parameters: Map<String, String>? = null

    var startTime = 0L

    @Volatile
    private var timeoutHandler: Handler? = null

    fun getElapsedMs(): Long = System.currentTimeMillis() - startTime

    /**
     * The request's own parameter, else the one of its launch info.
     */
    fun getStrParameter(key: String): String? =
        parameters?.get(key) ?: launchInfo?.getStrParameter(key)

    open fun onFailure(error: AdError) {
        cancelJob()
    }

    override fun getJobHandler(): Handler? = timeoutHandler

    override fun setJobHandler(value: Handler?) {
        timeoutHandler = value
    }

    override fun isJobActive(): Boolean = timeoutHandler != null

    override fun run() {
        // Returns at once when the job was already cancelled. The handler is cleared before
        // onFailure, so a second run does nothing.
        if (timeoutHandler == null) return
        timeoutHandler = null
        onFailure(AdError(AdError.INTERNAL_ERROR, "Timeout of collect signals"))
    }

    override fun cancelJob() {
        // Removes this pending run from the handler it was posted to, then marks the job inactive.
        timeoutHandler?.removeCallbacks(this)
        timeoutHandler = null
    }
}
