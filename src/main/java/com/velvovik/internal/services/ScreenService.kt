/*
 * Follows the app's activity lifecycle: it weakly remembers the resumed activity and, on each
 * resume, runs the launcher check and then tries to auto show a screen ad. Pause and destroy only
 * clear the remembered activity; the other callbacks do nothing.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import com.velvovik.internal.content.screen.BaseScreenAd
import com.velvovik.internal.content.screen.scheduleLauncherCheck
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.ArrayDeque

/**
 * Follows the activities of the app: on each resume it checks a launcher restart over a
 * displayed screen ad and shows the first ready screen ad that has auto show on.
 */
class ScreenService : Application.ActivityLifecycleCallbacks {

    val lock = Any()

    /**
     * Screen ads with auto show on, in the order they turned it on. Guarded by [lock].
     */
    val autoShowQueue = ArrayDeque<WeakReference<BaseScreenAd>>()

    /**
     * No auto show before this time (ms), set after a screen ad is dismissed.
     */
    @Volatile
    var cooldownUntil: Long = 0L

    @Volatile
    private var resumedRef: WeakReference<Activity>? = null

    var resumedActivity: Activity?
        get() = resumedRef?.get()
        set(value) {
            resumedRef = if (value != null) WeakReference(value) else null
        }

    override fun onActivityResumed(activity: Activity) {
        resumedActivity = activity
        // A missing activity info only skips the launcher check; the auto show below still runs.
        try {
            scheduleLauncherCheck(activity)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.println(Log.WARN, "CAS.AI", "Service: Activity info not found: $e")
        }
        showAutoAd(activity)
    }

    private fun showAutoAd(activity: Activity) {
        // A running cooldown or an ad already on screen ends this before the queue is locked.
        if (System.currentTimeMillis() < cooldownUntil) return
        if (BaseScreenAd.displayedAd != null) return
        val ad = synchronized(lock) {
            var found: BaseScreenAd? = null
            // One pass prunes collected entries and picks the first live ad that has a valid ad;
            // later entries are still scanned for pruning.
            val iterator = autoShowQueue.iterator()
            while (iterator.hasNext()) {
                val queued = iterator.next().get()
                if (queued == null) {
                    iterator.remove()
                } else if (found == null && queued.hasValidAd()) {
                    found = queued
                }
            }
            found
        } ?: return
        // Reached only with an ad found; it is shown outside the lock and stays queued.
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "${ad.logTag}: Auto show on ${activity.javaClass.simpleName}")
        }
        // The ad is shown on the activity just resumed, held weakly.
        ad.uiContext.reference = WeakReference(activity)
        ad.show()
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity check keeps a pause of an older activity from clearing a newer one that
        // already resumed.
        if (resumedActivity === activity) resumedActivity = null
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (resumedActivity === activity) resumedActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
