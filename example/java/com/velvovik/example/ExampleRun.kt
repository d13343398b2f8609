/*
 * Drives ExampleActivity under Robolectric against a local ConfigServer that serves the example
 * config. It turns the media volume up and waits until all ads have loaded and the native headline
 * is bound. Then it shows and closes each screen ad through the tagged buttons of its dialog.
 */
package com.velvovik.example

import android.media.AudioManager
import android.os.Looper
import android.view.View
import com.cleversolutions.ads.android.CAS
import com.velvovik.mediation.adapters.StandInScreenAd
import com.velvovik.stubs.ConfigServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Runs the example app with the stand-ins and acts as its user: waits for the ads, shows each
 * screen ad, clicks the interstitial and closes every one. Started by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    /**
     * Polls the condition, advancing the paused main looper by 50 ms of simulated time and
     * sleeping 20 ms of real time so background work also moves. After 20 s of wall time it fails
     * with the given name.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * Matches by prefix, so "Interstitial: shown" matches "Interstitial: shown (info)".
     */
    private fun ExampleActivity.has(event: String) = events.any { it.startsWith(event) }

    private fun clickDialogButton(tag: String) {
        // Fails with "No ad on screen" when no dialog was recorded. The button is found by its
        // view tag.
        val dialog = StandInScreenAd.lastDialog ?: error("No ad on screen")
        dialog.window!!.decorView.findViewWithTag<View>(tag).performClick()
    }

    private fun showAndClose(activity: ExampleActivity, name: String, show: () -> Unit, click: Boolean) {
        show()
        idleUntil("$name shown") { activity.has("$name: shown") }
        if (click) clickDialogButton("click")
        clickDialogButton("close")
        idleUntil("$name dismissed") { activity.has("$name: dismissed") }
    }

    @Test
    fun run() {
        val server = ConfigServer(mapOf(ExampleActivity.CAS_ID to File("example/config.json"))).start()
        try {
            // Set before the activity is built, because onCreate starts the SDK and the config is
            // fetched from this URL.
            CAS.configUrl = server.url
            // The device's media volume is on
            val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0)

            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            // The headline check waits for the native ad to be bound into the view, not just
            // loaded.
            idleUntil("all ads") {
                listOf("Banner: presented", "Native: loaded", "Interstitial: loaded",
                    "Rewarded: loaded", "App open: loaded").all { activity.has(it) }
                    && !activity.nativeView.headlineView?.text.isNullOrEmpty()
            }
            activity.log("Native: headline bound \"${activity.nativeView.headlineView?.text}\"")
            showAndClose(activity, "Interstitial", activity::showInterstitial, click = true)
            showAndClose(activity, "Rewarded", activity::showRewarded, click = false)
            showAndClose(activity, "App open", activity::showAppOpen, click = false)
            println("[example] done: ${activity.events.size} events")
        } finally {
            // Runs even when a wait times out, so the server is stopped in every case.
            server.stop()
        }
    }
}
