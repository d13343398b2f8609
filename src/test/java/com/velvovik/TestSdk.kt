/*
 * Shared setup for the Robolectric tests. start clears the SDK's process-wide singletons by
 * reflection and direct field writes, launches a ConfigServer whose url becomes CAS.configUrl,
 * sets the music volume and initializes CAS. idleUntil pumps the main looper in 10 ms steps and
 * sleeps between them so that background threads progress. Call start, or at least reset, before
 * building ads and stop in @After. Settings go back to fixed values on every start, so a setting
 * changed in one test does not reach the next.
 */
package com.velvovik

import android.app.Application
import android.media.AudioManager
import android.os.Looper
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.content.screen.BaseScreenAd
import com.velvovik.internal.services.AppServices
import com.velvovik.stubs.ConfigServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The SDK's state is process-wide while Robolectric gives each test a new application: [start]
 * resets it, serves [configs] (CAS id to JSON) from the config server stand-in and starts the SDK
 * for the first CAS id; [stop] ends the server.
 */
object TestSdk {
    /**
     * Kept so a test can serve a new config mid-run with put, and so stop can end it.
     */
    var server: ConfigServer? = null

    val app: Application
        get() = RuntimeEnvironment.getApplication()

    fun start(configs: Map<String, String>, volume: Int = 8): Application {
        reset()
        // The URL is set before initialize so the first config fetch goes to this server.
        server = ConfigServer(configs).start().also { CAS.configUrl = it.url }
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        // mapOf keeps insertion order, so the first listed id is the one initialized; with an
        // empty map nothing is initialized.
        configs.keys.firstOrNull()?.let { CAS.initialize(app, it) }
        return app
    }

    fun stop() {
        server?.stop()
        server = null
    }

    fun reset() {
        // Dropping the context from the previous test's application forces the SDK to take the new
        // one.
        setField(AppServices.contextProvider, "appContext", null)
        (field(AppServices, "mainAdapters") as MutableMap<*, *>).clear()
        setField(CAS, "manager", null)
        AppServices.initFlags = 0
        BaseScreenAd.displayedAd = null
        BaseScreenAd.pendingJob = null
        BaseScreenAd.intervalStartTime.set(0)
        AppServices.screenService.autoShowQueue.clear()
        AppServices.screenService.cooldownUntil = 0
        AppServices.screenService.resumedActivity = null
        CAS.configUrl = null
        // These values hold for every test unless it sets its own after start.
        CAS.settings.apply {
            debugMode = false
            trialAdFreeInterval = 0
            interstitialInterval = 0
            loadingMode = 2
            bannerRefreshInterval = 30
            mutedAdSounds = false
            allowInterstitialAdsWhenVideoCostAreLower = true
        }
    }

    /**
     * Runs the main looper, with its clock, until [condition] holds; the SDK's work threads run
     * meanwhile.
     */
    fun idleUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The condition is tested before each step, so a condition that already holds returns
            // at once; the limit counts wall time, not looper time.
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            // idleFor advances the looper clock by 10 ms and runs whatever becomes due, while the
            // sleep lets real time pass for the work threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun field(owner: Any, name: String): Any? {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        val f = owner.javaClass.getDeclaredField(name)
        f.isAccessible = true
        return f.get(owner)
    }

    private fun setField(owner: Any, name: String, value: Any?) {
        val f = owner.javaClass.getDeclaredField(name)
        f.isAccessible = true
        f.set(owner, value)
    }
}
