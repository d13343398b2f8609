/*
 * Process-wide holder of the SDK's services, started lazily by the first mainAdapterFor call that
 * brings a context. Until then most queries return neutral defaults. It keeps one MainAdAdapter
 * per CAS id and makes the first one created the CAS manager, whose config then feeds loadDelay
 * and isTestAdMode.
 */
package com.velvovik.internal.services

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.MainAdAdapter
import com.cleversolutions.ads.android.CAS
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's services. They start when the first load brings a context.
 */
object AppServices {

    @JvmField
    val contextProvider = ContextProvider()

    /**
     * True once the SDK has its application context.
     */
    val isEnabled: Boolean
        get() = contextProvider.contextOrNull != null

    @Volatile
    var debugMode = false

    /**
     * Bit 2: the first main adapter is initialised.
     */
    @Volatile
    var initFlags = 0

    @JvmField
    val privacySettings = PrivacySettings()

    @JvmField
    val settingsNotifier = SettingsNotifier()

    @JvmField
    val screenService = ScreenService()

    @JvmField
    val network = NetworkService()

    @JvmField
    val imageLoader = ImageLoader()

    @JvmField
    val adapterFactory = AdapterRegistry()

    // DecimalFormat is not thread safe, so each thread gets its own
    private val priceFormat = object : ThreadLocal<DecimalFormat>() {
        // Locale.US symbols give a dot separator. "0.00####" keeps two to six decimals, so 1.5
        // shows as "1.50" and 0.1234567 as "0.123457".
        override fun initialValue() = DecimalFormat("0.00####", DecimalFormatSymbols(Locale.US))
    }

    val formatForPrice: DecimalFormat
        get() = priceFormat.get()

    private val mainAdapters = ConcurrentHashMap<String, MainAdAdapter>()

    /**
     * Ms left of the trial ad-free interval (the setting, else the remote config's), counted
     * from the first launch.
     */
    fun loadDelay(): Int {
        // Without a context there is no stored first launch time to count from, so there is no
        // delay.
        val context = contextProvider.contextOrNull ?: return 0
        var interval = CAS.settings.trialAdFreeInterval
        if (interval <= 0) {
            // A positive setting wins. Otherwise the first manager's config is asked, and no
            // manager means no interval.
            interval = CAS.manager?.let { it.mainAdapter.config.trialAdFreeSec } ?: 0
        }
        if (interval <= 0) return 0
        val firstLaunch = PrefsStore.getFirstLaunchTime(PrefsStore.getPreferences(context))
        if (firstLaunch <= 0L) return 0
        // The sum is computed in Long. With first launch at t, an interval of 60 s and now at t +
        // 45,000 ms, 15,000 ms are left.
        val left = firstLaunch + interval * 1000L - System.currentTimeMillis()
        // The result is clamped to the Int range, and an interval that has already passed gives 0.
        return if (left > 0) left.coerceAtMost(Int.MAX_VALUE.toLong()).toInt() else 0
    }

    fun isTestAdMode(): Boolean = CAS.manager?.managerID == CAS.TEST_ID

    /**
     * True when the device's media volume is off.
     */
    fun isAppMuted(): Boolean {
        val context = contextProvider.contextOrNull ?: return false
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        return try {
            // Any error from the audio service counts as not muted.
            audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
        } catch (e: Throwable) {
            false
        }
    }

    fun mainAdapterFor(casId: String): MainAdAdapter? = mainAdapterFor(null, casId)

    /**
     * The main adapter of [casId], created on first use. The first [context] given becomes the
     * SDK's application context; without one there is no adapter.
     */
    fun mainAdapterFor(context: Context?, casId: String): MainAdAdapter? {
        // Only the first context starts the services, and its application context is preferred
        // when present.
        if (context != null && contextProvider.contextOrNull == null) {
            start(context.applicationContext ?: context)
        }
        if (contextProvider.contextOrNull == null) return null
        // Later calls reuse the adapter. When two threads race, putIfAbsent keeps one adapter per
        // id.
        mainAdapters[casId]?.let { return it }
        val created = MainAdAdapter(casId)
        val adapter = mainAdapters.putIfAbsent(casId, created) ?: created
        // Only the creating caller may install the manager, and only when none is set yet, so the
        // first CAS id stays the default manager.
        if (adapter === created) {
            synchronized(this) {
                if (CAS.manager == null) CAS.manager = adapter.manager
            }
        }
        return adapter
    }

    private fun start(context: Context) {
        // capture fails when another thread has already set the context; that thread then does the
        // start work.
        if (!contextProvider.capture(context)) return
        if (context is Application) {
            // Without an Application, the screen service never receives activity lifecycle events.
            context.registerActivityLifecycleCallbacks(screenService)
        } else {
            Log.println(Log.WARN, "CAS.AI", "Service: No Application to follow activities")
        }
        PrivacyStore.load(context, privacySettings)
        val prefs = PrefsStore.getPreferences(context)
        // The first launch time is written once and kept across later starts; loadDelay counts
        // from it.
        if (PrefsStore.getFirstLaunchTime(prefs) <= 0L) {
            PrefsStore.setFirstLaunchTime(prefs, System.currentTimeMillis())
        }
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "Service: Started with ${context.packageName}")
        }
    }
}
