/*
 * Drives one ad unit request through adapter initialization, optional signal collection and ad
 * loading, and routes each outcome to a load callback or a signal callback. A request first gets
 * an adapter, launch info and possibly a unit id, then initAdapter starts the adapter's init;
 * onInitAdSuccess resumes on an IO thread through continueLoad, which either collects signals or
 * calls loadAd. loadAd picks a loader (a preset one, one from the older init* adapter methods, or
 * createLoader), runs work loaders directly and UI loaders on the main thread. Both callbacks sit
 * in holders as weak references and are cleared once told, so a late result only logs, and a late
 * ad is destroyed. Caught exceptions and missing data become AdError values that pass through
 * onFailure into onAdLoadFailure.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log
import com.velvovik.internal.ErrorText
import com.velvovik.internal.ReferenceHolder
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.NoAdapter
import com.velvovik.internal.mediation.RequestFactory
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

/**
 * Subclasses created by RequestFactory per format must implement the format request interfaces
 * that the forXxxAd casts, createLoader and loadAd rely on, or those casts throw
 * ClassCastException.
 */
abstract class AdLoadRequest(
    override var format: AdFormat,
    casId: String
) : AdRequestBase(casId),
    MediationAdUnitRequest,
    MediationAdLoadCallback, MediationInitAdCallback, MediationAdSignalRequest {

    /**
     * Price given to a non-bid ad that loads with a zero cost per mille; also shown in the loadAd
     * debug log.
     */
    override var floor = 0.0
    /**
     * When non-null, loadAd skips the older init* loader path, and a floor-priced ad gets revenue
     * precision 1 instead of 2.
     */
    override var bidResponse: String? = null

    var adapter: MediationAdapterBase? = null
    /**
     * A preset loader: loadAd takes it and clears this field, so it is used for one load only.
     */
    var loader: MediationAdLoader? = null

    /**
     * Setting the holder's reference to null marks the callback as already told; later results
     * then only log.
     */
    val loadCallbackHolder: ReferenceHolder<MediationAdLoadCallback> =
        ReferenceHolder(null)
    val signalCallbackHolder: ReferenceHolder<MediationAdSignalCallback> =
        ReferenceHolder(null)

    /**
     * Empty means not resolved yet; initAdapter fills it for some sources, and getUnitId returns
     * it directly for the key "id".
     */
    override var unitId: String = ""

    /**
     * Falls back to the format label and "(Adapter not set)" when the callback or the adapter is
     * missing.
     */
    override val logTag: String
        get() = (getLoadCallback()?.logTag ?: format.label) + " > " + (adapter?.logTag ?: "(Adapter not set)")

    /**
     * A resolved unitId wins only for the key "id"; other keys always read the parameter named
     * after the format field and the key.
     */
    override fun getUnitId(key: String, isRequired: Boolean, isNative: Boolean): String? {
        if (unitId.isNotEmpty() && key == "id") return unitId

        // Unit id parameter name: <format field>_<key>
        val name = format.field + "_" + key
        // Native requests in MREC format read a suffixed name, e.g. "<field>_id" becomes
        // "<field>_idmrec".
        val id = getStrParameter(if (isNative && format == AdFormat.MREC) name + "mrec" else name)

        if (id.isNullOrEmpty()) {
            // Only a required id reports a failure; an optional one silently returns null.
            if (isRequired) onFailure(
                AdError(10, "Required ${format.label} Unit Id not set for key '$key'")
            )
            return null
        }
        return id
    }

    abstract fun onPrepared(parent: MediationAdUnitRequest)

    /**
     * Forwards with this request instead of the incoming one, so the callback always sees the
     * outer request.
     */
    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
        getLoadCallback()?.onAdLoadBegin(this, loader)
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        super.onFailure(error)

        val loadCallback = getLoadCallback()
        val signalCallback = signalCallbackHolder.reference?.get()
        // Both callbacks gone means the request already finished, so the failure is only logged.
        if (signalCallback == null && loadCallback == null) {
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "$logTag: Ad load failure after request completed."
            )
            return
        }
        // The signal callback is told before the load callback; each call is wrapped so a throwing
        // listener cannot stop the other.
        if (signalCallback != null) {
            // Preventing multiple call signal callback
            signalCallbackHolder.reference = null
            try {
                signalCallback.onSignalAdFailure(error)
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "$logTag: Signal failure" + ErrorText.describe(e, StringBuilder(": ")))
            }
        }
        // Release the load callback so it is not called again, before it is told: a load that it
        // restarts sets its callback anew
        if (error.code != 8) setLoadCallback(null)
        if (loadCallback != null) {
            try {
                loadCallback.onAdLoadFailure(request, error)
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "$logTag: Load failure" + ErrorText.describe(e, StringBuilder(": ")))
            }
        }
    }

    /**
     * Success path for a loaded ad; the load callback is told at most once.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        cancelJob()

        val loadCallback = getLoadCallback()
        // With no callback left, the ad has no owner, so it is destroyed on the main thread.
        if (loadCallback == null) {
            val sourceLabel = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(
                Log.ERROR, "CAS.AI",
                logTag + " > " + sourceLabel +
                        ": Ad loaded after request completed. Ad destroying cause request callback not set."
            )
            CASHandler.main { destroyAd(ad, this) }
            return
        }

        // Apply unit id and source id defaults
        applyAdDefaults(ad)

        // A non-bid ad reporting zero revenue is priced at the floor: with floor 1.5 and no bid
        // response, costPerMille becomes 1.5 and precision 2; with a bid response, precision 1. A
        // precision already 0 is left alone.
        if (ad.costPerMille == 0.0 && ad.revenuePrecision != 0
            && ad !is MediationAdBid
        ) {
            ad.costPerMille = floor
            ad.revenuePrecision = if (bidResponse == null) 2
            else 1
        }
        if (CAS.settings.debugMode) {
            val sourceLabel = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
            val text = StringBuilder()
                .append(sourceLabel).append(": ")
                .append(if (ad is MediationAdBid) "Bid " else "Content loaded ")
                .append('$').append(AppServices.formatForPrice.format(ad.costPerMille))
                .append(" [").append(getElapsedMs()).append(" ms]")
            Log.println(Log.DEBUG, "CAS.AI", "${logTag} > $text")
        }
        // The callback receives this request rather than the one passed in, and is released
        // afterwards.
        loadCallback.onAdLoadSuccess(this, ad)

        // Release the load callback so it is not called again
        setLoadCallback(null)
    }

    /**
     * continueLoad runs on an IO thread; any exception there becomes a load failure.
     */
    override fun onInitAdSuccess() {
        CASHandler.postIO {
            try {
                continueLoad()
            } catch (e: Throwable) {
                onFailure(AdErrorWithCause("After adapter initialized", e))
            }
        }
    }

    override fun onInitAdFailure(error: AdError) {
        onFailure(error)
    }

    /**
     * Success path for signal collection; like failures, it reaches the signal callback at most
     * once.
     */
    override fun onSuccess(signalsData: String) {
        cancelJob()

        val callback = signalCallbackHolder.reference?.get()
        if (callback == null) {
            Log.println(
                Log.WARN,
                "CAS.AI",
                "$logTag: Collect signals success but callback is not set"
            )
            return
        }
        // Prevent multiple call of the signal callback
        signalCallbackHolder.reference = null

        if (CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "$logTag: Signals [${getElapsedMs()} ms]: $signalsData"
            )
        }
        try {
            callback.onSignalAdSuccess(signalsData)
        } catch (e: Throwable) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: Signal success" + ErrorText.describe(e, StringBuilder(": ")))
        }
    }

    /**
     * For code 10 with launch info present, the source name is prefixed to the message, e.g.
     * "Required Banner Unit Id..." becomes "<name> Required Banner Unit Id..."; source 32 uses its
     * own name, others the network display name.
     */
    override fun onFailure(error: AdError) {
        val info = launchInfo
        if (info != null && error.code == 10) {
            val networkId = info.sourceId
            val name = if (networkId == 32) info.sourceName else AdNetwork.getDisplayName(networkId)
            onAdLoadFailure(this, AdError(error.code, name + " " + error.message))
        } else {
            onAdLoadFailure(this, error)
        }
    }

    /**
     * Returns null both when none was set and when the weakly held callback was collected.
     */
    fun getLoadCallback(): MediationAdLoadCallback? {
        return loadCallbackHolder.reference?.get()
    }

    /**
     * A weak reference keeps this request from holding the callback alive; null clears it.
     */
    fun setLoadCallback(value: MediationAdLoadCallback?) {
        loadCallbackHolder.reference = if (value != null) WeakReference(value) else null
    }

    override fun forBannerAd(): MediationBannerAdRequest = this as MediationBannerAdRequest

    override fun forNativeAd(): MediationNativeAdRequest = this as MediationNativeAdRequest

    override fun forScreenAd(): MediationScreenAdRequest = this as MediationScreenAdRequest

    /**
     * Dispatches by format to the matching adapter loadAd overload; subclasses may override.
     */
    open fun createLoader(adapter: MediationAdapterBase): MediationAdLoader? {
        return when (format) {
            // Banner, MREC and inline banner share the banner request. An unlisted format reports
            // "Format not implemented" and returns null.
            AdFormat.BANNER, AdFormat.MREC, AdFormat.INLINE_BANNER -> adapter.loadAd(this as MediationBannerAdRequest)
            AdFormat.INTERSTITIAL -> adapter.loadAd(this as MediationInterstitialAdRequest)
            AdFormat.REWARDED -> adapter.loadAd(this as MediationRewardedAdRequest)
            AdFormat.APP_OPEN -> adapter.loadAd(this as MediationAppOpenAdRequest)
            AdFormat.NATIVE -> adapter.loadAd(this as MediationNativeAdRequest)
            else -> {
                failNotImplemented()
                null
            }
        }
    }

    /**
     * Checks run in order: adapter and launch info present, adapter not NoAdapter, unit id
     * available for non-main adapters, then the adapter init request is built.
     */
    fun initAdapter() {
        val data = launchInfo
        val adapter = adapter
        if (adapter == null || data == null) {
            failMissingInfo()
            return
        }
        if (adapter === NoAdapter) {
            onFailure(AdError(AdError.INTERNAL_ERROR))
            return
        }
        // Only checked while unitId is unresolved and the adapter is not the main adapter.
        if (unitId.isEmpty() && adapter !is MainAdAdapter) {
            // Each network keeps its unit id under its own parameter key
            val hasUnitId = when (data.sourceId) {
                // Sources 2, 13 and 31 take the unit name as id; source 7 prefers the "id"
                // parameter and falls back to the unit name. Other sources only check that a
                // parameter exists.
                2, 13, 31 -> {
                    unitId = data.unitName
                    true
                }
                7 -> {
                    unitId = data.getStrParameter("id") ?: data.unitName
                    true
                }
                23 -> data.findParameter(this, "unit") != null
                AdNetwork.ADMOB -> data.findParameter(this, "AdUnit") != null
                        || data.findParameter(this, "id") != null
                1, 4, 10 -> data.findParameter(this, "PlacementID") != null
                        || data.findParameter(this, "id") != null
                // For source 5, "zoneID" counts only when the unit name is not "Core"; "id" counts
                // either way.
                5 -> (data.unitName != "Core" && data.findParameter(this, "zoneID") != null)
                        || data.findParameter(this, "id") != null
                else -> data.findParameter(this, "id") != null
            }
            // A source with none of its keys fails with code 10, which onFailure prefixes with the
            // source name.
            if (!hasUnitId) {
                onFailure(AdError(10, "Required ${format.label} Unit Id not set for key 'id'"))
                return
            }
        }

        try {
            // A null builder ends initialization with no failure reported and launch info not
            // applied to the config.
            val builder = adapter.config.createInitRequest(casId, this) ?: return
            adapter.config.launchInfo = data
            // Request parameters are added to the builder before buildAndInit, so the adapter sees
            // them at init.
            parameters?.forEach { (key, value) ->
                builder.addParameter(key, value)
            }
            builder.buildAndInit()
        } catch (e: Throwable) {
            onFailure(AdErrorWithCause("Initialize adapter exception", e))
        }
    }

    /**
     * The callback is registered and the clock started before the adapter call, so a synchronous
     * answer finds them set.
     */
    fun collectSignals(adapter: MediationAdapterBase, callback: MediationAdSignalCallback) {
        signalCallbackHolder.reference = WeakReference(callback)
        startTime = System.currentTimeMillis()

        if (CAS.settings.debugMode)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Collect signals [$unitId]")

        try {
            adapter.collectSignals(this)

            // Processing timeout for signals collection
            if (signalCallbackHolder.reference?.get() != null) {
                // An adapter that answered synchronously has already cleared the holder in
                // onSuccess or onAdLoadFailure, so the delayed post is only made while a result is
                // still pending.
                cancelJob()
                CASHandler.post(3000, this)
            }
        } catch (e: ActivityNotFoundException) {
            onFailure(AdError(AdError.INTERNAL_ERROR, "Required context (Activity) not found"))
        } catch (e: Throwable) {
            onFailure(AdErrorWithCause("Collect signals exception", e))
        }
    }

    fun loadAd(adapter: MediationAdapterBase, callback: MediationAdLoadCallback) {
        if (CAS.settings.debugMode) {
            val sizeLabel = if (format.isAdView) (this as MediationBannerAdRequest).adSize.toString() else ""
            // Shows at most the first 50 characters of the bid response followed by "...".
            val bidLabel = bidResponse?.let { it.take(50) + "..." } ?: ""
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "$logTag: Load Ad $sizeLabel[$unitId; \$${AppServices.formatForPrice.format(floor)}; $bidLabel]"
            )
        }
        // The callback is set before any loader is created, so failures during creation reach it.
        setLoadCallback(callback)
        startTime = System.currentTimeMillis()

        var loader: Any? = this.loader
        this.loader = null
        // The older init* path is tried only when no preset Work or UI loader exists and the
        // adapter is a MediationAdapter; a bid response or missing launch info skips it.
        if (loader !is MediationAdLoaderWork && loader !is MediationAdLoaderUI) {
            if (adapter is MediationAdapter) {
                val info = launchInfo
                loader = when {
                    bidResponse != null -> null
                    info == null -> null
                    else -> try {
                        when (format) {
                            AdFormat.BANNER, AdFormat.INLINE_BANNER ->
                                adapter.initBanner(info, (this as MediationBannerAdRequest).adSize)
                            // MREC always asks for a medium rectangle, whatever size the request
                            // carries.
                            AdFormat.MREC -> adapter.initBanner(info, AdSize.MEDIUM_RECTANGLE)
                            AdFormat.INTERSTITIAL -> adapter.initInterstitial(info)
                            AdFormat.REWARDED -> adapter.initRewarded(info)
                            else -> null
                        }
                    } catch (e: NotImplementedError) {
                        null
                    } catch (e: Throwable) {
                        if (CAS.settings.debugMode)
                            Log.println(Log.DEBUG, "CAS.AI", "$logTag: (Obsolete) Create agent failed: $e")
                        null
                    }
                }
            }
        } else {
            if (CAS.settings.debugMode)
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Loader overridden to $loader")
        }

        try {
            // createLoader reports unlisted formats itself and returns null.
            if (loader == null) loader = createLoader(adapter)
        } catch (e: ActivityNotFoundException) {
            onFailure(AdError(AdError.INTERNAL_ERROR, "Required context (Activity) not found"))
            return
        } catch (e: Throwable) {
            onFailure(AdErrorWithCause("Adapter loader exception", e))
            return
        }

        // onAdLoadBegin is sent even with a null loader; in that case loadAd stops here.
        getLoadCallback()?.onAdLoadBegin(this, loader as MediationAdLoader?)
        val instance = loader ?: return

        // A loader that is itself an ad gets the unit and source defaults before loading.
        if (instance is MediationAdBase) applyAdDefaults(instance)

        // A loader implementing both interfaces runs its work part first and then its UI part on
        // the main thread, unless the work part threw.
        if (instance is MediationAdLoaderWork) try {
            instance.loadAd(this)
        } catch (e: ActivityNotFoundException) {
            onFailure(AdError(AdError.INTERNAL_ERROR, "Required context (Activity) not found"))
            return
        } catch (e: Throwable) {
            onFailure(AdErrorWithCause("Loader Work exception", e))
            return
        }

        if (instance is MediationAdLoaderUI) CASHandler.main { runUiLoader(instance, this) }
    }

    /**
     * The unit id is filled only for MediationAdBase ads with an empty id.
     */
    fun applyAdDefaults(ad: MediationAd) {
        if (ad.unitId.isEmpty() && ad is MediationAdBase) ad.unitId = unitId

        // Apply source id if not set on Adapter level
        if (ad.sourceId == 33) {
            // Without launch info the source id stays 33.
            val info = launchInfo ?: return
            ad.sourceId = info.sourceId
            if (info.sourceId == 32) {
                ad.sourceName = info.sourceName
            }
        }
    }

    fun failNotImplemented() {
        onFailure(AdError(10, "Format not implemented"))
    }

    /**
     * Each flag is true when that item is missing, e.g. "Adapter(true) Data(false)" means only the
     * adapter is absent; Error() supplies the call-site stack trace.
     */
    fun failMissingInfo() {
        onFailure(
            AdErrorWithCause(
                "Not set required info to load ad: "
                        + "Adapter(" + (adapter == null) + ") "
                        + "Data(" + (launchInfo == null) + ") ",
                Error()
            )
        )
    }

    /**
     * Signal collection takes priority: a live signal callback means no ad load in this pass.
     */
    fun continueLoad() {
        val adapter = adapter ?: run {
            failMissingInfo()
            return
        }
        val signalCallback = signalCallbackHolder.reference?.get()
        if (signalCallback != null) {
            collectSignals(adapter, signalCallback)
            return
        }
        // With neither callback set, continuing has no one to report to, so nothing happens.
        val loadCallback = getLoadCallback() ?: return
        // A main adapter whose loader is still uninitialized restarts the whole process on the
        // handler instead of loading now.
        if (adapter is MainAdAdapter && loadCallback is AdContentLoader && loadCallback.notInitialized) {
            if (CAS.settings.debugMode)
                Log.println(
                    Log.VERBOSE,
                    "CAS.AI",
                    loadCallback.logTag + ": Restart load process after Main adapter initialized"
                )
            CASHandler.post { restartAfterMainInit(loadCallback, adapter, this) }
            return
        }
        loadAd(adapter, loadCallback)
    }

    /**
     * Accepts any request by default; subclasses may narrow this.
     */
    open fun isCompatible(request: AdLoadRequest): Boolean {
        return true
    }

    /**
     * onPrepared runs first, then the fields are overwritten; callbacks, the preset loader and
     * start time are not copied, so the copy starts with empty holders.
     */
    fun copy(): AdLoadRequest {
        val copy = RequestFactory.create(format, casId)
        copy.onPrepared(this)

        copy.unitId = unitId
        copy.launchInfo = launchInfo
        copy.adapter = adapter
        copy.bidResponse = bidResponse
        copy.floor = floor
        copy.parameters = parameters

        return copy
    }

    companion object {
        /**
         * Runs on the main thread; exceptions become load failures on the request.
         */
        private fun runUiLoader(loader: MediationAdLoaderUI, request: AdLoadRequest) {
            try {
                loader.loadAdUI(request)
            } catch (e: ActivityNotFoundException) {
                request.onFailure(AdError(AdError.INTERNAL_ERROR, "Required context (Activity) not found"))
            } catch (e: Throwable) {
                request.onFailure(AdErrorWithCause("Loader UI exception", e))
            }
        }

        /**
         * Destroy errors are logged as warnings and not rethrown.
         */
        private fun destroyAd(ad: MediationAd, request: AdLoadRequest) {
            try {
                ad.destroy()
            } catch (e: Throwable) {
                val description = ErrorText.describe(e, StringBuilder(": "))
                val sourceLabel = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
                Log.println(
                    Log.WARN,
                    "CAS.AI",
                    request.logTag + " > " + sourceLabel + ": On Destroy" + description
                )
            }
        }

        /**
         * The callback is registered again because the earlier pass may have released it, then
         * adapter initialization starts over with the selected loader.
         */
        fun restartAfterMainInit(
            loadCallback: AdContentLoader,
            adapter: MediationAdapterBase,
            request: AdLoadRequest
        ) {
            loadCallback.selectLoader(adapter as MainAdAdapter)
            request.setLoadCallback(loadCallback)
            request.initAdapter()
        }
    }
}
