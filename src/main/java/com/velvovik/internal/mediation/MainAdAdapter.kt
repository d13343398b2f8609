/*
 * Represents one CAS id as an adapter. initialize fetches the remote mediation config once on the
 * IO thread, collects every callback that arrives meanwhile, and answers them all from finishInit.
 * The fetched config replaces the default only after it parses, and it clears the candidate lists
 * built from the old one. Every loadAd returns the same MediationManager, which reads config when
 * each load starts. The lock monitor guards candidates, the waiting callbacks and the fetching
 * flag.
 */
package com.velvovik.internal.mediation

import android.net.Uri
import android.util.Log
import com.velvovik.internal.content.LoadQueue
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.services.ConfigClient
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

/**
 * The adapter of one CAS id: it fetches the remote mediation config (its initialisation), keeps
 * the per-format candidates and load queues, and loads through its [manager].
 */
class MainAdAdapter(val casId: String) : MediationAdapterBase() {

    /**
     * The mediation config; the remote one once fetched.
     */
    @Volatile
    override var config: MediationConfig = MediationConfig().also { it.adapter = this }

    /**
     * Monitor guarding candidates, waitingInit and fetching.
     */
    val lock = Any()

    /**
     * Per format value, the "Core" providers still to try; built once per config.
     */
    val candidates = arrayOfNulls<List<LaunchMediationInfo>>(7)

    /**
     * Per load slot (ad views share slot 0), the queue that runs one load at a time.
     */
    val loadQueues = arrayOfNulls<LoadQueue>(7)

    /**
     * Because the manager holds this adapter, it reads config live: a load started after the fetch
     * sees the new providers.
     */
    val manager = MediationManager(this)

    val bannerRefreshInterval: Int
        get() = config.bannerRefresh

    val lockInterval: Int
        get() = config.interDelay

    override val logTag: String
        get() = "Mediation"

    // Callbacks waiting for the running config fetch, guarded by lock
    private val waitingInit = ArrayList<MediationInitAdCallback>()
    private var fetching = false

    fun isInitialized(): Boolean = config.isInitialized

    /**
     * Drops [info] from the candidates of [format].
     */
    fun removeCandidate(format: AdFormat, info: LaunchMediationInfo) {
        synchronized(lock) {
            val list = candidates[format.value] ?: return
            // A new filtered list replaces the old one, so a reader holding the previous list
            // never sees it change. Identity comparison drops only this exact info.
            candidates[format.value] = list.filter { it !== info }
        }
    }

    override fun initialize(parameters: Map<String, String>, callback: MediationInitAdCallback) {
        // This check runs outside the lock. A caller that misses it while a fetch is finishing is
        // queued again and starts the next fetch.
        if (isInitialized()) {
            callback.onInitAdSuccess()
            return
        }
        synchronized(lock) {
            waitingInit.add(callback)
            // Only the first caller starts a fetch; later callers wait in waitingInit for its
            // result.
            if (fetching) return
            fetching = true
        }
        CASHandler.postIO { fetchConfig() }
    }

    private fun fetchConfig() {
        val baseUrl = CAS.configUrl
        if (baseUrl.isNullOrBlank()) {
            finishInit(AdError(10, "Remote config URL is not set"))
            return
        }
        // Trailing slashes are trimmed and the id is URL-encoded, so base "base/" with id "a b"
        // gives "base/a%20b".
        val url = baseUrl.trimEnd('/') + "/" + Uri.encode(casId)
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Fetch config $url")
        }
        val result = ConfigClient.fetch(url)
        val text = result.text
        if (text == null) {
            finishInit(result.error ?: AdError(10, "Config not loaded"))
            return
        }
        val newConfig = try {
            // A parse error ends the fetch with a failure, and the default config stays in place.
            MediationConfig(text)
        } catch (e: Exception) {
            finishInit(AdError(10, "Invalid config: $e"))
            return
        }
        newConfig.adapter = this
        // The config is flagged initialized before being published, so readers of the volatile
        // field never see it uninitialized.
        newConfig.isInitialized = true
        config = newConfig
        // Candidates selected before the config arrived are stale
        synchronized(lock) {
            candidates.fill(null)
        }
        synchronized(AppServices) {
            // Sets the bit with value 2 under the AppServices monitor, so concurrent updates to
            // other bits are not lost.
            AppServices.initFlags = AppServices.initFlags or 2
        }
        if (CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI",
                "$logTag: Config loaded for $casId with ${newConfig.providers.size} providers"
            )
        }
        finishInit(null)
    }

    /**
     * Reports the fetch to every waiting callback; after a failure a later initialize fetches
     * again.
     */
    private fun finishInit(error: AdError?) {
        val callbacks: List<MediationInitAdCallback>
        synchronized(lock) {
            // Callbacks are copied and fetching is reset inside the lock but invoked outside it.
            // This lets a callback call initialize again without deadlocking and start a new
            // fetch.
            callbacks = ArrayList(waitingInit)
            waitingInit.clear()
            fetching = false
        }
        if (error != null) {
            Log.println(Log.WARN, "CAS.AI", "$logTag: Initialization failed: $error")
        }
        for (callback in callbacks) {
            // A throwing callback is logged and does not stop the remaining callbacks from being
            // answered.
            try {
                if (error == null) callback.onInitAdSuccess()
                else callback.onInitAdFailure(error)
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "$logTag: Init callback: $e")
            }
        }
    }

    /**
     * Every format returns the same manager; the request is not used here.
     */
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader = manager
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader = manager
    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader = manager
    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader = manager
    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader = manager
}
