/*
 * Runs one waterfall per load request. Providers are picked from the current config by load weight
 * and tried one at a time, each through a copy of the request that reports back to its Waterfall
 * as the load callback. A success, or the end of the list, is reported once on the original
 * request and removes the waterfall from running. A later load of the same request cancels the old
 * waterfall, whose late results are then ignored or destroyed.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.util.IdentityHashMap

/**
 * The loader of a [MainAdAdapter]: runs the mediation waterfall of a request over the config's
 * providers (not "Core", positive weight for the format, highest weight first). Each provider
 * loads through a copy of the request with its own adapter; the first success is reported on the
 * original request, and no fill when every provider failed.
 */
class MediationManager(val mainAdapter: MainAdAdapter) : MediationAdLoaderWork {

    val managerID: String
        get() = mainAdapter.casId

    // Running waterfalls by original request. They are the load callbacks of their copies, which
    // hold them only weakly, so this map keeps them alive until they end.
    private val running = IdentityHashMap<AdLoadRequest, Waterfall>()

    override fun loadAd(request: MediationAdUnitRequest) {
        if (request !is AdLoadRequest) {
            // Only an AdLoadRequest can be copied per provider, so any other request fails at
            // once.
            request.onFailure(AdError(AdError.INTERNAL_ERROR, "Unsupported request ${request.javaClass.name}"))
            return
        }
        // Providers are chosen from the config as it is now; a config fetched later affects only
        // later loads.
        val waterfall = Waterfall(request, selectProviders(request))
        synchronized(running) {
            // A new load of the same request replaces the old waterfall
            running.put(request, waterfall)?.cancel()
        }
        if (CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI",
                "${waterfall.logTag}: Waterfall of ${waterfall.providers.size} providers"
            )
        }
        waterfall.next()
    }

    private fun selectProviders(request: AdLoadRequest): List<LaunchMediationInfo> {
        val config = mainAdapter.config
        // loadWeights holds, per format, one weight per provider index. A format with no weights
        // gets an empty waterfall, which fails with no fill at once.
        val weights = config.loadWeights[request.format.value] ?: return emptyList()
        // With weights [0.5, 0, 2.0], the result is providers [2, 0]. Index 1 drops for its zero
        // weight, and an index past the provider list, or a "Core" provider, would drop too.
        return weights.indices
            .filter { index ->
                val provider = config.providers.getOrNull(index)
                weights[index] > 0f && provider != null && provider.unitName != "Core"
            }
            .sortedByDescending { weights[it] }
            .map { config.providers[it] }
    }

    private fun finish(waterfall: Waterfall) {
        synchronized(running) {
            // Removes the entry only if this waterfall is still the registered one, so an old
            // waterfall that is finishing cannot remove its replacement.
            if (running[waterfall.request] === waterfall) running.remove(waterfall.request)
        }
    }

    private inner class Waterfall(
        val request: AdLoadRequest,
        val providers: List<LaunchMediationInfo>
    ) : MediationAdLoadCallback {

        /**
         * index, current, finished, lastError and sameErrorCode are guarded by this Waterfall's
         * monitor. current is the only copy whose result counts.
         */
        private var index = 0
        private var current: AdLoadRequest? = null
        private var finished = false
        private var lastError: AdError? = null
        /**
         * Stays true while every failure so far has had the same code; fail uses it to decide
         * whether to pass that error on.
         */
        private var sameErrorCode = true

        override val logTag: String
            get() = (request.getLoadCallback()?.logTag ?: request.format.label) + " > Mediation"

        fun cancel() {
            synchronized(this) {
                // Once finished is set, next stops and any later result from the dropped copy is
                // treated as late. The map entry was already replaced by the caller.
                finished = true
                current = null
            }
        }

        /**
         * Starts the next provider that has an adapter, or ends the waterfall.
         */
        fun next() {
            // Loops past providers that have no adapter. Each pass takes the next index under the
            // lock and returns after starting one copy.
            while (true) {
                val provider: LaunchMediationInfo? = synchronized(this) {
                    if (finished) return
                    if (index < providers.size) {
                        providers[index++]
                    } else {
                        // Running out of providers is marked under the lock, so fail runs only
                        // once.
                        finished = true
                        current = null
                        null
                    }
                }
                if (provider == null) {
                    fail()
                    return
                }
                val adapter = AppServices.adapterFactory.create(provider.adapterName, provider.loaderName)
                // A missing network sends no request, and it does not count toward lastError.
                if (adapter === NoAdapter) {
                    Log.println(
                        Log.WARN, "CAS.AI",
                        "$logTag: Adapter ${provider.adapterName} not found, ${provider.loaderName} loader skipped"
                    )
                    continue
                }
                val copy = request.copy()
                // Each provider finds its own unit id
                copy.unitId = ""
                copy.launchInfo = provider
                copy.adapter = adapter
                synchronized(this) {
                    // Rechecked because a cancel may have arrived while the adapter was being
                    // resolved. current is set before loading starts so that even a fast callback
                    // is recognised.
                    if (finished) return
                    current = copy
                }
                if (CAS.settings.debugMode) {
                    Log.println(
                        Log.DEBUG, "CAS.AI",
                        "$logTag: Try ${provider.sourceName} ${provider.loaderName} loader"
                    )
                }
                copy.setLoadCallback(this)
                // This call ends here. A failure later arrives in onAdLoadFailure, which calls
                // next again.
                copy.initAdapter()
                return
            }
        }

        private fun fail() {
            // Unregisters first, so the map holds no ended waterfall by the time the original
            // request hears of it.
            finish(this)
            val error = lastError
            // One shared reason is told as is, otherwise the waterfall found no fill. Code 8
            // would keep the original's load callback, so it is never passed on. The copy has
            // already put its network name in front of the message.
            val result = if (error != null && sameErrorCode && error.code != 8) error else AdError.NO_FILL
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Waterfall ended without ad: $result")
            }
            request.onAdLoadFailure(request, result)
        }

        override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
            if (CAS.settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "${request.logTag}: Load begin with $loader")
            }
        }

        override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
            synchronized(this) {
                if (finished || request !== current) {
                    // A result of a step the waterfall has left behind: nobody takes the ad
                    val name = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
                    Log.println(Log.WARN, "CAS.AI", "$logTag > $name: Late ad destroyed")
                    // The late ad is destroyed on the main thread inside a try, so a failing
                    // destroy only logs.
                    CASHandler.main {
                        try {
                            ad.destroy()
                        } catch (e: Throwable) {
                            Log.println(Log.WARN, "CAS.AI", "$logTag > $name: On Destroy: $e")
                        }
                    }
                    return
                }
                // Claiming the finish under the lock makes this the only success reported, even if
                // another copy answers at the same moment.
                finished = true
                current = null
            }
            finish(this)
            // Reported with the original request, so the caller never sees the provider copy.
            this.request.onAdLoadSuccess(this.request, ad)
        }

        override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
            synchronized(this) {
                // Failures from a cancelled or replaced step neither change lastError nor advance
                // the waterfall.
                if (finished || request !== current) return
                current = null
                val previous = lastError
                // Codes 3 then 3 keep sameErrorCode true; 3 then 5 clear it for good.
                if (previous != null && previous.code != error.code) sameErrorCode = false
                lastError = error
            }
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${request.logTag}: Failed: $error")
            }
            // Called outside the lock, because next takes the lock itself and the copy it starts
            // may call back into this object.
            next()
        }
    }
}
