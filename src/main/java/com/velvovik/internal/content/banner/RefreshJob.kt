/*
 * Counts seconds toward the next banner refresh for one BannerRenderer, reposting itself through
 * CASHandler with a 1000 delay after each run. When the count reaches the interval, it stops and
 * calls renderer.loadAd, and the renderer restarts it with scheduleRefresh once a new ad is shown.
 * An AtomicBoolean keeps at most one chain of posts alive, and cancelJob pauses the chain without
 * resetting the count.
 */
package com.velvovik.internal.content.banner

import android.os.Handler
import android.util.Log
import com.velvovik.internal.ReferenceHolder
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal class RefreshJob(
    renderer: BannerRenderer
) : CASJob {

    private val weakRenderer = ReferenceHolder(WeakReference(renderer))
    /**
     * Both scheduleRefresh and cancelJob use getAndSet, so concurrent calls post or cancel only
     * once.
     */
    private val jobActive = AtomicBoolean(false)
    private var handler: Handler? = null
    @Volatile
    var elapsedSeconds = 0

    override fun getJobHandler(): Handler? {
        return handler
    }

    override fun setJobHandler(value: Handler?) {
        handler = value
    }

    override fun isJobActive(): Boolean {
        return jobActive.get()
    }

    override fun run() {
        val renderer = weakRenderer.reference?.get() ?: run {
            jobActive.set(false)
            return
        }

        // Seconds keep counting during a load, but no refresh can fire until loading ends.
        elapsedSeconds++
        if (!renderer.loading) {
            // A negative renderer interval means none was ever set, so the global setting applies.
            val interval = if (renderer.refreshInterval < 0) CAS.settings.bannerRefreshInterval
            else renderer.refreshInterval

            // For example, interval 30 fires on the run where elapsedSeconds reaches 30. An
            // interval of 0 never fires, and the job just keeps ticking while active.
            if (interval in 1..elapsedSeconds) {
                elapsedSeconds = 0
                // Deactivated before loadAd, so the repost below is skipped, and the loop waits
                // for the next scheduleRefresh.
                jobActive.set(false)
                if (CAS.settings.debugMode)
                    Log.println(Log.VERBOSE, "CAS.AI", renderer.logTag + ": Refresh ad after $interval sec")
                renderer.loadAd(renderer.request.format)
            }
        }
        if (jobActive.get()) CASHandler.post(1000, this)
    }

    override fun cancelJob() {
        if (jobActive.getAndSet(false)) {
            val renderer = weakRenderer.reference?.get()
            if (renderer != null && CAS.settings.debugMode)
                Log.println(
                    Log.VERBOSE, "CAS.AI",
                    renderer.logTag + ": Refresh ad paused after $elapsedSeconds sec"
                )
            handler?.removeCallbacks(this)
            handler = null
        }
    }

    fun scheduleRefresh(renderer: BannerRenderer) {
        if (renderer.currentAd == null) return

        val interval = if (renderer.refreshInterval < 0) CAS.settings.bannerRefreshInterval
        else renderer.refreshInterval

        // Will not resume if the count already exceeds the interval. For example, paused at 40
        // with an interval of 20, the job stays stopped until the renderer resets the count.
        if (interval >= 1 && interval >= elapsedSeconds && !jobActive.getAndSet(true)) {
            if (CAS.settings.debugMode)
                Log.println(
                    Log.VERBOSE, "CAS.AI",
                    renderer.logTag + ": Refresh ad resumed from $elapsedSeconds sec"
                )
            CASHandler.post(1000, this)
        }
    }
}
