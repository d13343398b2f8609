/*
 * Interstitial screen ad that holds back its next load until a minimum interval has passed since
 * the last dismiss. dismiss stamps the time, loadDelay turns the remaining interval into a delay,
 * and selectLoader takes a locked interval from the main adapter.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS
import kotlin.math.max

internal class InterstitialAd(context: Context?, casId: String) :
    BaseScreenAd(context, casId, AdFormat.INTERSTITIAL) {

    @JvmField
    var lockedInterval: Int = -1

    @JvmField
    var fallbackInterval: Int = -1

    override fun dismiss() {
        intervalStartTime.set(System.currentTimeMillis())
        super.dismiss()
    }

    override val loadDelay: Int
        get() {
            var delay = AppServices.loadDelay()
            // A locked interval of 0 or more wins, so 0 disables the wait. Otherwise any fallback
            // other than -1 is used, then the global setting.
            val interval = lockedInterval.takeIf { it > -1 }
                ?: fallbackInterval.takeIf { it != -1 }
                ?: CAS.settings.interstitialInterval

            if (interval > 0) {
                // Example: with a 30 s interval and a dismiss 10 s ago, this gives 20000 ms. The
                // base delay is raised to that value if it is smaller.
                val intervalDelay = interval * 1000L + intervalStartTime.get() - System.currentTimeMillis()
                if (intervalDelay > 0) {
                    delay = max(delay, intervalDelay.toInt())
                }
            }
            return delay
        }


    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        // This is overwritten on every loader selection.
        lockedInterval = mainAdapter.lockInterval
        if (lockedInterval > 0 && CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI",
                "$logTag: Min interval locked to $lockedInterval by remote configuration"
            )
        }
    }

}
