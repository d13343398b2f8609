/*
 * Drives one ad slot for a single AdLoadRequest through loading, delayed delivery, retry, expiry
 * and destruction. loadAd picks a loader with selectLoader when needed, puts itself in the main
 * adapter's load queue for the format and starts the request. The mediation callbacks
 * onAdLoadSuccess and onAdLoadFailure then pass results to the main thread through CASHandler. The
 * shared mutable state is loading, currentAd and loadJob. loadJob holds one pending action, either
 * a scheduled reload or a delayed delivery, and each new action cancels the one before. Subclasses
 * receive results through onContentLoaded and onContentFailed, and may override the load delay and
 * the direct-loader rule.
 */
package com.velvovik.internal.content

import android.content.Context
import android.util.Log
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.velvovik.internal.ErrorText
import com.velvovik.internal.ViewUtils
import com.velvovik.internal.mediation.LaunchMediationInfo
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationDefaults
import com.velvovik.internal.mediation.NoAdapter
import com.velvovik.internal.content.wrapper.ExpiryTracker
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.services.FailureReport
import com.velvovik.internal.services.PrefsStore
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

/**
 * Each failure goes to the format's load queue through dispatchFailure before onContentFailed
 * runs, both on the main thread.
 */
@Suppress("MemberVisibilityCanBePrivate")
abstract class AdContentLoader(
    contextRef: Context?,
    request: AdLoadRequest
) : AdRequestHandler(request), MediationAdLoadCallback {

    /**
     * The ad delivered last. It is set on the main thread after the load delay and cleared by
     * clearCurrentAd, and handleAdExpired compares against it to ignore expiry of an ad that has
     * already been replaced.
     */
    var currentAd: MediationAd? = null

    /**
     * Set by selectLoader from the main adapter. While it is true, every loadAd runs selectLoader
     * again, and formats other than app open load through the main adapter with the empty launch
     * info.
     */
    var notInitialized = false

    /**
     * Every writer cancels the old job first, so at most one reload or delayed delivery is pending
     * at a time.
     */
    var loadJob: CASJob? = null

    /**
     * Counts automatic retries since the last success or reset. The retry delay grows in step with
     * it, and retries stop once it passes 50.
     */
    var retryCount = 0

    /**
     * Flag indicates the state of the ad loading progress.
     */
    var loading = false

    /**
     * Set by onAdLoadBegin with the loader the request reports.
     */
    var loader: MediationAdLoader? = null

    /**
     * Kept until a load runs selectLoader. loadAd then clears it after saving the size or format
     * preference, so that step runs once for each context passed to requestLoad.
     */
    var contextRef: Context? = contextRef

    /**
     * Flag indicates that the ad is loaded again automatically.
     */
    var autoReload = request.format.isAdView && CAS.settings.loadingMode != 5

    /**
     * Milliseconds to wait before a loaded ad is delivered. requestLoad postpones or refuses loads
     * above 60000, and any positive value makes hasValidAd return false.
     */
    open val loadDelay: Int
        get() = AppServices.loadDelay()

    @AnyThread
    fun setAutoReloadEnabled(enabled: Boolean) {
        if (autoReload != enabled) {
            autoReload = enabled
            if (!enabled) {
                loadJob?.cancelJob()
                loadJob = null
            } else if (currentAd == null) {
                requestLoad(null)
            }
        }
    }

    @AnyThread
    abstract fun onContentFailed(error: AdError)

    @AnyThread
    abstract fun onContentLoaded(ad: MediationAd)

    //region Load request

    @AnyThread
    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
        this.loader = loader
    }

    @WorkerThread
    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        Log.println(Log.WARN, "CAS.AI", "$logTag: Failed: $error")
        // Reason of the failure report, 0 when no report is needed
        var reportReason = 0
        loading = false
        loadJob?.cancelJob()
        loadJob = null
        when (error.code) {
            AdError.INTERNAL_ERROR -> {
                if (error is AdErrorWithCause) {
                    reportReason = 16
                } else if (request.bidResponse != null) {
                    reportReason = 8
                }
            }
            // These codes reset the count, so the retry below waits only one delay step.
            1, 7 -> {
                retryCount = 0
            }
            10 -> {
                reportReason = 4
            }
        }
        // A report is sent only when the request carries launch info.
        if (reportReason != 0) {
            val info = (request as? AdLoadRequest)?.launchInfo
            if (info != null) {
                val failedRequest = request as AdLoadRequest
                FailureReport(
                    reportReason,
                    failedRequest.format,
                    failedRequest.casId,
                    error,
                    info.adapterName,
                    info
                )
                // After a reported failure on a "Core" loader, that loader is dropped, the
                // selection is cleared and loading restarts at once. Returning here skips both the
                // retry schedule and notifyError for this attempt.
                if (info.unitName == "Core") {
                    val current = this.request
                    AppServices.mainAdapterFor(current.casId)?.removeCandidate(current.format, info)
                    current.launchInfo = null
                    current.adapter = null
                    current.loader = null
                    // The next provider finds its own unit id
                    current.unitId = ""
                    postLoad()
                    return
                }
            }
        }
        // With a retry delay of 10000 ms, the third retry waits 10000 / 10 * 3 = 3000 ms. Retries
        // continue while the count is at most 50, which allows 51 in a row.
        if (autoReload && retryCount <= 50) {
            retryCount++
            scheduleLoad(ViewUtils.retryDelay(CAS.settings) / 10 * retryCount)
        }
        // This runs even when a retry is scheduled, so subscribers see every failed attempt.
        notifyError(error)
    }

    @WorkerThread
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        retryCount = 0
        expiry.track(ad)
        ad.expiresCallback = this

        // loadJob now holds the delayed delivery, so anything that later cancels loadJob, such as
        // setAutoReloadEnabled(false) or a new load, also drops this delivery.
        loadJob?.cancelJob()
        val delay = loadDelay
        if (delay > 0 && CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Wait of loaded callback after $delay ms")
        }
        val weak = WeakReference(this)
        loadJob = CASHandler.main(delay) {
            val loader = weak.get()
            if (loader == null) {
                ad.destroy()
                return@main
            }
            try {
                loader.loading = false
                // The state bits and the info describe the ad delivered last
                loader.state = 0
                loader.lastInfo = null
                loader.currentAd = ad
                loader.onContentLoaded(ad)
            } catch (e: Throwable) {
                loader.onAdLoadFailure(loader.request, AdErrorWithCause("Import ad to object", e))
            }
        }
    }

    @AnyThread
    fun scheduleLoad(delay: Int) {
        if (CAS.settings.debugMode)
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "$logTag: Wait of automatic load ad after $delay ms"
            )

        loadJob?.cancelJob()
        val weak = WeakReference(this)
        loadJob = CASHandler.post(delay) {
            weak.get()?.requestLoad(null)
        }
    }

    /**
     * selectLoader asks this only when no candidate remains. Returning true leaves launchInfo and
     * adapter null.
     */
    open fun isDirectLoaderAllowed(config: MediationConfig): Boolean {
        return false
    }

    //endregion
    //region Expiry

    override fun onAdExpired(ad: MediationAd) {
        CASHandler.main {
            try {
                handleAdExpired(ad)
            } catch (t: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    "$logTag: On Ad Expired" + ErrorText.describe(t, StringBuilder(": "))
                )
            }
        }
    }

    @MainThread
    open fun handleAdExpired(ad: MediationAd) {
        if (currentAd != ad) return  // Current content already changed
        val sourceName = if (ad.sourceId == 32) ad.sourceName
        else AdNetwork.getDisplayName(ad.sourceId)
        Log.println(Log.WARN, "CAS.AI", "$logTag > $sourceName: Ad Expired")
        if (loading) return
        clearCurrentAd(true)
        if (autoReload) {
            requestLoad(null)
        } else {
            notifyError(AdError.EXPIRED)
        }
    }

    //endregion
    //region Loading queue

    /**
     * Dispatch the failed load [error] to the load queue of the ad format.
     */
    @AnyThread
    open fun dispatchFailure(error: AdError?) {
        // Without a main adapter for the CAS ID, the queue is not told about the failure.
        val mainAdapter = AppServices.mainAdapterFor(request.casId) ?: return
        val format = request.format
        // All banner-type formats share queue slot 0; other formats use their format value. The
        // native slot gets an AlternateLoadQueue, every other slot a DefaultLoadQueue. The queue is
        // created on first use, as in loadAd.
        val slot = if (format.isAdView) 0 else format.value
        var queue = mainAdapter.loadQueues[slot]
        if (queue == null) {
            queue = if (slot == AdFormat.NATIVE.value) AlternateLoadQueue() else DefaultLoadQueue()
            mainAdapter.loadQueues[slot] = queue
        }
        queue.fail(this, error)
    }

    //endregion
    //region Load

    /**
     * Select the first available loader from the mediation configuration
     * and store it in the load request.
     */
    @AnyThread
    open fun selectLoader(mainAdapter: MainAdAdapter) {
        request.launchInfo = null
        request.adapter = null
        notInitialized = !mainAdapter.isInitialized()

        var skipped: LaunchMediationInfo? = null
        // The loop ends when a candidate has a usable adapter or none remain. It moves on only if
        // removeCandidate changes what firstOrNull returns for this format.
        while (true) {
            val format = request.format
            val info: LaunchMediationInfo? = synchronized(mainAdapter.lock) {
                val candidates = mainAdapter.candidates[format.value]
                if (candidates != null) {
                    candidates.firstOrNull()
                } else {
                    // Collect the Core providers with a positive weight for the format
                    val coreCandidates = ArrayList<LaunchMediationInfo>()
                    mainAdapter.candidates[format.value] = coreCandidates
                    val weights = mainAdapter.config.loadWeights[format.value]
                    if (weights != null && weights.isNotEmpty()) {
                        weights.forEachIndexed { index, weight ->
                            if (weight > 0f) {
                                val candidate = mainAdapter.config.providers.getOrNull(index)
                                if (candidate != null && candidate.unitName == "Core") {
                                    coreCandidates.add(candidate)
                                }
                            }
                        }
                        coreCandidates.firstOrNull()
                    } else {
                        null
                    }
                }
            }

            // With no candidate, a direct loader leaves launchInfo and adapter null. Otherwise
            // the main adapter loads with the empty launch info, and the last skipped candidate is
            // logged as an error.
            if (info == null) {
                if (isDirectLoaderAllowed(mainAdapter.config)) {
                    if (CAS.settings.debugMode)
                        Log.println(
                            Log.VERBOSE,
                            "CAS.AI",
                            "$logTag: Select direct Google Ads loader"
                        )
                    return
                }

                skipped?.let {
                    Log.println(Log.ERROR, "CAS.AI", "$logTag: " + ErrorMessages.adapterMissing(it))
                }

                request.launchInfo = MediationDefaults.emptyLaunchInfo
                request.adapter = mainAdapter
                return
            }

            // When the factory returns NoAdapter, the candidate is removed below and the loop
            // tries the next one.
            val adapter = AppServices.adapterFactory.create(
                info.adapterName,
                info.loaderName
            )
            if (adapter != NoAdapter) {
                MediationDefaults.lastCasId = request.casId
                // App open keeps its chosen adapter even before initialization.
                if (notInitialized && request.format != AdFormat.APP_OPEN) {
                    if (CAS.settings.debugMode)
                        Log.println(
                            Log.DEBUG,
                            "CAS.AI",
                            "$logTag: Ads has not been initialized yet"
                        )

                    // Ignore config for Ad format
                    request.launchInfo = MediationDefaults.emptyLaunchInfo
                    request.adapter = mainAdapter
                } else {
                    request.launchInfo = info
                    request.adapter = adapter
                    if (CAS.settings.debugMode)
                        Log.println(
                            Log.DEBUG,
                            "CAS.AI",
                            "$logTag: Select core ${info.loaderName} loader"
                        )
                }
                return
            }
            Log.println(Log.WARN, "CAS.AI", "$logTag: " + ErrorMessages.adapterMissing(info))
            mainAdapter.removeCandidate(request.format, info)
            skipped = info
        }
    }

    /**
     * The ad is destroyed later on the main thread, while the fields are cleared at once on the
     * calling thread.
     */
    open fun clearCurrentAd(keepAd: Boolean) {
        loading = false
        if (currentAd == loader) {
            loader = null
        }
        val ad = currentAd ?: return
        currentAd = null
        if (CAS.settings.debugMode)
            Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Clear current content")
        CASHandler.main {
            destroyAd(ad)
        }
    }

    /**
     * A failed destroy is logged, not thrown. A tracker with a positive delay is replaced by a new
     * ExpiryTracker for the next ad.
     */
    open fun destroyAd(ad: MediationAd) {
        try {
            ad.destroy()
        } catch (t: Throwable) {
            val sourceName = if (ad.sourceId == 32) ad.sourceName
            else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(
                Log.WARN, "CAS.AI",
                "$logTag > $sourceName: Ad Destroy failed" + ErrorText.describe(t, StringBuilder(": "))
            )
        }
        if (expiry.delay > 0.0) {
            expiry = ExpiryTracker(request.format)
        }
    }

    @AnyThread
    fun postLoad() {
        CASHandler.post {
            try {
                loadAd(request.format)
            } catch (t: Throwable) {
                onAdLoadFailure(request, AdErrorWithCause("Load ad content", t))
            }
        }
    }

    @AnyThread
    fun notifyError(error: AdError) {
        CASHandler.main {
            try {
                dispatchFailure(error)
                onContentFailed(error)
            } catch (t: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    "$logTag: On Ad Failed" + ErrorText.describe(t, StringBuilder(": "))
                )
            }
        }
    }

    @AnyThread
    @CallSuper
    open fun loadAd(format: AdFormat) {
        if (loading) {
            if (CAS.settings.debugMode) Log.println(
                Log.DEBUG, "CAS.AI",
                "$logTag: Loading Ad in progress, please wait for the load response."
            )
            return
        }
        if (request.casId.isEmpty()) {
            onAdLoadFailure(
                request, AdError(
                    10,
                    "The CAS ID cannot be empty. " +
                            "You can use `BuildConfig.APPLICATION_ID` to " +
                            "set CAS ID for your application or `CAS.TEST_ID` to test integration."
                )
            )
            return
        }

        // Start loading
        loadJob?.cancelJob()
        loadJob = null
        loading = true
        request.format = format

        val mainAdapter = AppServices.mainAdapterFor(contextRef, request.casId)
        if (mainAdapter == null) {
            onAdLoadFailure(request, AdError(AdError.INTERNAL_ERROR, "Application context not found"))
            return
        }

        // Selection runs when no launch info is chosen yet, or when ads were not initialized at
        // the last selection.
        if (notInitialized || request.launchInfo == null) {
            if (contextRef != null) {
                contextRef = null
                if (request is MediationBannerAdRequest && format.isAdView) {
                    val prefs = PrefsStore.getPreferences(AppServices.contextProvider.context)
                    val storedSize = request.adSize
                    val storedSizeId = request.adSizeId
                    // For example, an inline size with size id 1 saves 2 or 32 = 34, and an
                    // adaptive size with id 0 saves 1 or 8 = 9.
                    val sizeMode = when {
                        storedSize.isAdaptive -> 8
                        storedSize.isInline -> if (storedSizeId == 3) 48 else 32
                        else -> 0
                    }
                    val sizePriority = when (storedSizeId) {
                        0 -> 1
                        1 -> 2
                        2 -> 4
                        else -> 0
                    }
                    PrefsStore.saveBannerSize(
                        prefs,
                        sizePriority or sizeMode,
                        request.casId
                    )
                } else {
                    val prefs = PrefsStore.getPreferences(AppServices.contextProvider.context)
                    PrefsStore.saveFormat(prefs, format.bit, request.casId)
                }
            }

            selectLoader(mainAdapter)
        }

        // Uses the same slot rule and lazy creation as dispatchFailure.
        val slot = if (format.isAdView) 0 else format.value
        var queue = mainAdapter.loadQueues[slot]
        if (queue == null) {
            queue = if (slot == AdFormat.NATIVE.value) AlternateLoadQueue() else DefaultLoadQueue()
            mainAdapter.loadQueues[slot] = queue
        }
        // When enqueue returns false, nothing starts here and loading stays true, so further
        // loadAd calls return early.
        if (queue.enqueue(this)) {
            request.setLoadCallback(this)
            request.initAdapter()
            return
        }
        if (CAS.settings.debugMode)
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "$logTag: Another ad is already in the process of loading. The next loading will continue after the current one is completed."
            )
    }

    @AnyThread
    open fun requestLoad(ctx: Context?) {
        val delay = loadDelay
        if (delay > 60_000) {
            if (autoReload) {
                scheduleLoad(delay - 60_000)
            } else {
                if (CAS.settings.debugMode)
                    Log.println(
                        Log.DEBUG,
                        "CAS.AI",
                        "$logTag: Load ad will be available in ${(delay - 60_000) / 60_000} minutes"
                    )
                onContentFailed(AdError(11))
            }
            return
        }

        if (CAS.settings.debugMode)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Load ad instance")

        // A new context makes the next selection save the preference again.
        if (ctx != null) {
            contextRef = ctx
        }
        postLoad()
    }

    /**
     * Valid means an ad is held, it has not expired, and no delivery delay applies right now.
     */
    fun hasValidAd(): Boolean {
        val ad = currentAd ?: return false
        return !ad.isExpired && loadDelay < 1
    }

    //endregion
}
