/*
 * Polls the ad's loading flag on the shared handler every 200 ms. Once loading stops or the checks
 * run out, it shows the ad on the main thread.
 */
package com.velvovik.internal.content.screen

import android.util.Log
import com.velvovik.internal.mediation.MediationManager
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS

/**
 * Shows [ad] once the load that [manager] runs for it has ended (with an ad or without, in
 * which case the show fails as not ready).
 */
class ShowAfterLoadTask(
    private val manager: MediationManager,
    private val ad: BaseScreenAd
) : Runnable {

    // Checks left before the show goes ahead anyway (200 ms each, one minute in all)
    private var checksLeft = 300

    override fun run() {
        if (ad.loading && checksLeft > 0) {
            // The debug line is written only on the first check.
            if (checksLeft == 300 && CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    "${ad.logTag}: Show after the ${manager.managerID} load ends"
                )
            }
            // Counts down before reposting, so the task runs at most 301 times before it shows the
            // ad.
            checksLeft--
            CASHandler.post(200, this)
            return
        }
        CASHandler.main { ad.show() }
    }
}
