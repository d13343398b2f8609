/*
 * Implements the shared load and show flow for full-screen ads. Loads go through requestLoad to
 * the loader, and the results go to the request's screen callback or, failing that, to loadEvents.
 * show runs a chain of checks, sets the companion's displayedAd and passes the ad to its mediation
 * object. dismiss and show failures clear displayedAd again. Callbacks live on the request object
 * and are dropped after a dismissal or a failed show, so each show reports one outcome.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.ErrorText
import com.velvovik.internal.EventNotifier
import com.velvovik.internal.ReferenceHolder
import com.velvovik.internal.content.AdContentLoader
import com.velvovik.internal.content.AdErrorWithCause
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.MediationManager
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

/**
 * Base for full-screen ads. At most one instance is visible process-wide, tracked by displayedAd,
 * and show callbacks from any other instance are ignored.
 */
abstract class BaseScreenAd(context: Context?, casId: String, format: AdFormat) :
    AdContentLoader(context, ScreenAdRequest(format, casId)) {

    /**
     * These fields are shared by every screen ad instance, so the visible ad and the pending job
     * are process-wide, not per ad.
     */
    companion object {
        @JvmField
        var displayedAd: BaseScreenAd? = null

        /**
         * Cancelled and dropped by clearCurrentAd on any instance.
         */
        @JvmField
        var pendingJob: CASJob? = null

        @JvmField
        val intervalStartTime = AtomicLong(0L)
    }

    /**
     * Time of the last show attempt on this instance. show uses it to decide whether a visible ad
     * of the same format has been up for more than 60 s.
     */
    @JvmField
    var lastShowTime: Long = 0

    @JvmField
    var listener: AdCallback? = null

    var loadEvents: CASEvent<AdLoadCallback>? = null

    @JvmField
    var isAutoShowEnabled = false

    /**
     * Raised through EventNotifier by clearCurrentAd once the ad is discarded and no screen ad is
     * visible.
     */
    @JvmField
    val pendingCallback = CASEvent<Any>()

    /**
     * Weakly holds the activity passed to loadAd, so it does not keep the activity alive.
     */
    @JvmField
    val uiContext = ReferenceHolder<Activity>(null)

    /**
     * Falls back to the base lookup when no activity was stored, it has been collected, or it is
     * finishing.
     */
    final override fun requireUIContext(ad: MediationAd): Activity? {
        val activity = uiContext.reference?.get()
        if (activity != null && !activity.isFinishing) return activity
        return super.requireUIContext(ad)
    }

    final override fun onAdDismissed(ad: MediationAd) {
        if (this !== displayedAd) return
        if (isBitClear(16)) return
        if (CAS.settings.debugMode) {
            val name = if (ad.sourceId == 32) ad.sourceName
            else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag > $name: Closed")
        }
        // Dismissal is posted to the main thread with a 200 ms delay instead of running inline.
        CASHandler.main(200, ::dismiss)
    }

    final override fun onAdShowed(ad: MediationAd) {
        if (this !== displayedAd) return
        if ((state and 1) == 1) return
        super.onAdShowed(ad)

        // Skips the main-thread post when no callback is registered.
        if (screenCallback == null && adCallback == null) return

        // Both callbacks share one try block. If the screen callback throws, adCallback.onShown is
        // skipped and the error is only logged.
        CASHandler.main {
            try {
                screenCallback?.onAdShowed(contentInfo)
                adCallback?.onShown(contentInfo)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    "$logTag: On Ad Shown" + ErrorText.describe(e, StringBuilder(": "))
                )
            }
        }
    }

    final override fun handleAdFailedToShow(ad: MediationAd, error: AdError) {
        if (this !== displayedAd) return
        // Cleared before notifying so callbacks and the reload below don't see this ad as visible;
        // requestLoad would otherwise refuse with AdError(12).
        displayedAd = null

        clearCurrentAd(keepAd = false)
        showFailed(ad, error)

        if (autoReload) {
            requestLoad(null)
        }
    }

    final override fun onAdClicked(ad: MediationAd) {
        screenCallback?.onAdClicked(contentInfo)
        adCallback?.onClicked()
    }

    open fun dismiss() {
        // Screen ads are held back for 10 seconds after a dismissal
        AppServices.screenService.cooldownUntil = System.currentTimeMillis() + 10000
        // Cleared before clearCurrentAd, so its displayedAd == null check passes and
        // pendingCallback is raised. Clearing it first also keeps the reload below from being
        // refused.
        displayedAd = null

        clearCurrentAd(keepAd = false)

        try {
            screenCallback?.onAdDismissed(contentInfo)
            adCallback?.onClosed()
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: On Ad Dismissed" + ErrorText.describe(e, StringBuilder(": "))
            )
        }

        // Dropped after onClosed so the show-time AdCallback gets no more events from this
        // instance.
        adCallback = null

        if (autoReload) requestLoad(null)
    }

    override fun clearCurrentAd(keepAd: Boolean) {
        // pendingJob is shared, so clearing any screen ad cancels it.
        pendingJob?.cancelJob()
        pendingJob = null
        super.clearCurrentAd(keepAd)

        // Pending callbacks fire only when the ad is discarded and no screen ad is visible. They
        // are posted, not run inline.
        if (!keepAd && displayedAd == null && pendingCallback.root != null) {
            CASHandler.post { EventNotifier.raise(pendingCallback) }
        }
    }

    final override fun requestLoad(context: Context?) {
        // Loading is refused while this instance is on screen.
        if (displayedAd === this) {
            Log.println(
                Log.WARN, "CAS.AI",
                "$logTag: Ad load requested, but a screen ad is still being displayed. Please wait for the screen ad to be dismissed before loading a new one."
            )
            notifyError(AdError(12))
            return
        }
        val ad = currentAd
        // A loaded, unexpired ad is reported as loaded again instead of starting a new load.
        if (ad != null && !ad.isExpired) {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    "$logTag: Ad load requested, but an ad is already ready to be shown."
                )
            }
            onContentLoaded(ad)
            return
        }

        super.requestLoad(context)
    }

    val screenCallback: ScreenAdContentCallback?
        get() = (request as ScreenAdRequest)
            .screenCallback

    var adCallback: AdCallback?
        get() = (request as ScreenAdRequest)
            .adCallback
        set(value) {
            (request as ScreenAdRequest)
                .adCallback = value
        }

    /**
     * Does nothing when the flag is unchanged, so repeated calls don't reorder the queue.
     */
    fun setAutoShow(enabled: Boolean) {
        if (enabled != isAutoShowEnabled) {
            isAutoShowEnabled = enabled
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Set auto show enabled $enabled")
            }

            val service = AppServices.screenService
            // Rotates the queue once under the service lock. For example, [A, collected, this]
            // becomes [A], then [A, this] when enabling, so this ad is never queued twice and
            // collected references are pruned.
            synchronized(service.lock) {
                // Keep live ads other than this one, then queue this one if enabled
                val size = service.autoShowQueue.size
                for (i in 0 until size) {
                    val reference = service.autoShowQueue.removeFirst()
                    val ad = reference.get()
                    if (ad != null && ad !== this) {
                        service.autoShowQueue.addLast(reference)
                    }
                }
                if (enabled) {
                    service.autoShowQueue.addLast(WeakReference(this))
                }
            }
        }
    }

    fun loadAd(activity: Activity?) {
        if (!CASHandler.isMainThread()) {
            throw IllegalStateException("Must be called on the Main application thread")
        }
        // While a load delay remains, the show fails with AdError(11). The log uses whole seconds,
        // so 5999 ms reads as 5.
        val loadDelay = loadDelay
        if (loadDelay > 0) {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    "$logTag: Ad will be available in " + loadDelay / 1000 + " seconds"
                )
            }
            showFailed(null, AdError(11))
            return
        }
        // Replaces any earlier activity; null clears it.
        uiContext.reference = if (activity != null) WeakReference(activity) else null
        val adManager = loader
        // With no ad, auto reload on and a MediationManager loader, the call hands off to
        // ShowAfterLoadTask instead of failing as not ready.
        if (currentAd == null && autoReload && adManager is MediationManager) {
            CASHandler.post(ShowAfterLoadTask(adManager, this))
            return
        }
        show()
    }

    override fun onContentLoaded(ad: MediationAd) {
        val screenCallback = screenCallback
        // The screen callback takes precedence; when it is set, loadEvents are not notified.
        if (screenCallback != null) {
            screenCallback.onAdLoaded(contentInfo)
            return
        }
        val events = loadEvents
        if (events != null) {
            // Only interstitial and rewarded subclasses map to an AdType; any other subclass
            // returns without notifying listeners.
            val type = when (this) {
                is InterstitialAd -> AdType.Interstitial
                is RewardedAd -> AdType.Rewarded
                else -> return
            }
            var node = events.root
            while (node != null) {
                // next is read before the call, so a listener that unlinks its own node doesn't
                // cut the walk short. An exception from one listener is logged and the rest still
                // run.
                val next = node.next
                try {
                    node.value.onAdLoaded(type)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
                node = next
            }
        }
    }

    override fun onContentFailed(error: AdError) {
        // The current ad is discarded before reporting, which can also raise pendingCallback.
        clearCurrentAd(keepAd = false)

        val screenCallback = screenCallback
        if (screenCallback != null) {
            screenCallback.onAdFailedToLoad(request.format, error)
            return
        }

        val events = loadEvents
        // Failure fans out the same way as success but passes only the error message.
        if (events != null && events.root != null) {
            val type = when (this) {
                is InterstitialAd -> AdType.Interstitial
                is RewardedAd -> AdType.Rewarded
                else -> return
            }
            val message = error.message
            var node = events.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(type, message)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
                node = next
            }
        }
    }

    final override fun onAdRevenue() {
        // Revenue reaches adCallback only when it also implements AdPaidCallback.
        super.onAdRevenue()

        (adCallback as? AdPaidCallback)?.onAdRevenuePaid(contentInfo)
    }

    fun show() {
        val ad = currentAd
        // A missing or expired ad fails with NO_CONNECTION when offline, and with NOT_READY
        // otherwise.
        if (ad == null || ad.isExpired) {
            showFailed(
                null,
                if (AppServices.network.isInternetAvailable()) AdError.NOT_READY
                else AdError.NO_CONNECTION
            )
            return
        }

        if (AppServices.isAppMuted()) {
            showFailed(null, AdError(13))
            return
        }

        val current = System.currentTimeMillis()
        // Recorded before the checks below, so even a rejected attempt updates lastShowTime.
        lastShowTime = current
        val visibleAd = displayedAd
        // Example: a visible ad of the same format shown at t=0 is dropped by a show at t=61000
        // (0+60000 < 61000) and reported with a gap of 61000. At t=30000, or for a different
        // format, this show fails with AdError(12) instead.
        if (visibleAd != null) {
            // A visible ad of the same format shown more than a minute ago is dropped
            if (visibleAd.request.format == request.format
                && visibleAd.lastShowTime + 60000 < current
            ) {
                visibleAd.showFailed(
                    null,
                    AdError(AdError.INTERNAL_ERROR, "Visible ads skipped after timeout: " + (lastShowTime - visibleAd.lastShowTime))
                )
            } else {
                showFailed(null, AdError(12))
                return
            }
        }

        // Ads from MainAdAdapter also need a connection at show time.
        if (request.adapter is MainAdAdapter && !AppServices.network.isInternetAvailable()) {
            showFailed(null, AdError.NO_CONNECTION)
            return
        }

        // Set before showScreen so callbacks raised during the call pass the displayedAd checks.
        displayedAd = this
        try {
            if (CAS.settings.debugMode) {
                val name = if (ad.sourceId == 32) ad.sourceName
                else AdNetwork.getDisplayName(ad.sourceId)
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $name: Try show")
            }
            // This instance becomes the ad's listener before showScreen, so it receives the show
            // callbacks.
            if (ad is MediationScreenAd) {
                ad.listener = this
                ad.showScreen(this)
            } else {
                onAdFailedToShow(
                    ad,
                    AdError(AdError.INTERNAL_ERROR, "${ad::class} must implement ${MediationScreenAd::class}")
                )
            }
        } catch (e: Throwable) {
            // Exceptions from showScreen are reported as show failures that carry the cause.
            onAdFailedToShow(ad, AdErrorWithCause("Show exception", e))
        }
    }

    fun showFailed(ad: MediationAd?, error: AdError) {
        val name = when {
            ad == null -> "null"
            ad.sourceId == 32 -> ad.sourceName
            else -> AdNetwork.getDisplayName(ad.sourceId)
        }
        Log.println(Log.ERROR, "CAS.AI", "$logTag > $name: Show Failed: $error")
        // A throwing callback is logged so it cannot break the caller, and adCallback is still
        // cleared afterwards.
        try {
            screenCallback?.onAdFailedToShow(request.format, error)
            adCallback?.onShowFailed(error.message)
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: On Ad Failed To Show" + ErrorText.describe(e, StringBuilder(": "))
            )
        }
        adCallback = null
    }

    fun destroy() {
        // Destroy is refused while the ad is shown. Otherwise it turns auto reload off, drops the
        // ad and callbacks, and setAutoShow(false) removes it from the auto-show queue.
        if (displayedAd === this) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: The Destroy() call is ignored because the ad is still displayed."
            )
            return
        }
        setAutoReloadEnabled(false)
        lastInfo = null
        clearCurrentAd(false)
        (request as ScreenAdRequest).screenCallback = null
        adCallback = null
        setAutoShow(false)
    }
}
