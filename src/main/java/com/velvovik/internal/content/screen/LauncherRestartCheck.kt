package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.util.Log
import com.velvovik.internal.getActivityInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

@Throws(PackageManager.NameNotFoundException::class)
fun scheduleLauncherCheck(activity: Activity) {
    // Any earlier check is cancelled, so at most one is pending.
    BaseScreenAd.pendingJob?.cancelJob()
    BaseScreenAd.pendingJob = null
    val ad = BaseScreenAd.displayedAd ?: return

    if (!AppServices.isEnabled) return

    val launchInfo = ad.request.launchInfo
    // Ads launched with the "Core" launcher are never checked.
    if (launchInfo != null && launchInfo.unitName == "Core") return

    // Disable if not Launcher Activity
    val intent: Intent = activity.intent ?: return
    val categories: Set<String?> = intent.categories ?: return
    // The check applies only to a launcher activity declared with singleTask launch mode.
    if (!categories.contains(Intent.CATEGORY_LAUNCHER)) return

    // Disable unless the launch mode is singleTask
    if (getActivityInfo(activity, 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) return

    // Fail the impression if the same ad is still displayed after the delay
    BaseScreenAd.pendingJob = CASHandler.post(3000) {
        // Check if the same ad is still displayed
        if (ad == BaseScreenAd.displayedAd) {
            // If the same ad is still displayed after 3000 ms, its impression fails with code 13.
            ad.currentAd?.also {
                Log.println(
                    Log.WARN, "CAS.AI",
                    ad.logTag + ": " + "Launch single task ${activity.javaClass.name}"
                )
                ad.onAdFailedToShow(
                    it,
                    AdError(13, "Restart launcher activity so impression failed")
                )
            }
        }
    }
}
