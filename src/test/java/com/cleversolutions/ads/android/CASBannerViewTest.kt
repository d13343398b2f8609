/*
 * Robolectric test that drives three banner views through the SDK on the main looper: one sized
 * MREC from XML attributes, one whose CAS id has no served config, and one whose config lists no
 * banner providers. Each listener callback is stored with the looper's uptime, so retry and
 * refresh spacing is measured in looper seconds rather than wall time. The test checks loading,
 * clicking, the stored size preference, retry backoff, automatic refresh, and that destroy stops
 * every later callback and pending retry. TestSdk.start must run before any view is built, and
 * tearDown ends the config server.
 */
package com.cleversolutions.ads.android

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.widget.LinearLayout
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdViewListener
import com.velvovik.TestSdk
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.services.PrefsStore
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CASBannerViewTest {
    // Each callback with the looper's time it came at
    private val events = ArrayList<Pair<String, Long>>()

    private fun has(event: String) = events.any { it.first == event }

    // Seconds between the callbacks named [event]
    private fun gaps(event: String) =
        events.filter { it.first == event }.zipWithNext { a, b -> (b.second - a.second + 500) / 1000 }

    private fun listen(view: CASBannerView, name: String) {
        // uptimeMillis follows the paused main looper's clock, which only moves when the test
        // idles it, so the stored times are looper time.
        fun on(event: String) = events.add("$name $event" to SystemClock.uptimeMillis())
        view.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { on("loaded") }
            override fun onAdViewFailed(view: CASBannerView, error: AdError) { on("failed ${error.code}") }
            override fun onAdViewClicked(view: CASBannerView) { on("clicked") }
            override fun onAdViewPresented(view: CASBannerView, info: AdContentInfo) {
                on("presented ${info.sourceUnitId}")
            }
        }
    }

    @After
    fun tearDown() = TestSdk.stop()

    @Test
    fun bannersLoadClickRefreshRetryAndDestroy() {
        // Served for "app" now and for "late" later; its provider maps the banner unit to bn and
        // the MREC unit to mr.
        val cfg = """{"b":[1],"providers":[{"source":0,"net":"AdMob","loader":"Core","unit":"Core",
            "params":{"banner_AdUnit":"bn","mrec_AdUnit":"mr"}}]}"""
        // Only "app" initializes the SDK, being the first key; "inter" has no providers, and
        // "late" is not served at all.
        TestSdk.start(mapOf("app" to cfg, "inter" to """{"i":[1],"providers":[]}"""))
        // 5 s is the smallest refresh interval the renderer keeps; smaller values turn refresh
        // off, as BannerRendererTest shows.
        CAS.settings.bannerRefreshInterval = 5
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Robolectric's window stays GONE until the app is made visible; refresh needs it shown
        val root = activity.window.decorView.javaClass.getMethod("getViewRootImpl").invoke(activity.window.decorView)
        ReflectionHelpers.callInstanceMethod<Any>(root, "handleAppVisibility",
            ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        val layout = LinearLayout(activity).also { activity.setContentView(it) }
        // Built without a CAS id and sized from the bannerSize attribute, so its presented unit
        // must be the MREC unit mr.
        val xml = CASBannerView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.bannerSize, "MREC").build())
        val late = CASBannerView(activity, "late")
        val noBanner = CASBannerView(activity, "inter")
        listen(xml, "xml")
        listen(late, "late")
        listen(noBanner, "noBanner")
        listOf(xml, late, noBanner).forEach { layout.addView(it); it.loadAd() }

        // Waits until both the MREC view has shown its ad and the view without banner providers
        // has failed with code 3.
        TestSdk.idleUntil("ads") { has("xml presented mr") && has("noBanner failed 3") }
        noBanner.destroy()
        // The loaded ad's view is the banner view's first child, so clicking it must reach
        // onAdViewClicked.
        xml.getChildAt(0).performClick()
        assertEquals(listOf("xml loaded", "xml presented mr", "xml clicked"),
            events.map { it.first }.filter { it.startsWith("xml") })
        // The stored size is keyed by the CAS id, here "app", which the XML view used.
        assertEquals(4, PrefsStore.getPreferences(activity).getInt("banner_size_app", 0))
        // "late" has no config: it fails with code 10 and retries after 1 s, then 2 s
        TestSdk.idleUntil("retries") { gaps("late failed 10").size == 2 }
        // Gaps are rounded to the nearest second by adding 500 ms before dividing, so 1499 ms
        // gives 1 and 1500 ms gives 2. Three failures spaced 1 s and then 2 s apart give [1, 2].
        assertEquals(listOf(1L, 2L), gaps("late failed 10"))

        late.destroy()
        // Serving a config for "late" after destroy lets the final check show that its pending
        // retry never ran.
        TestSdk.server!!.put("late", cfg)
        val shown = xml.getChildAt(0)
        // A refresh swaps in a new child view, so identity, not equality, tells that a new ad
        // arrived.
        TestSdk.idleUntil("refresh") { xml.getChildAt(0) !== shown }
        // A single gap of 5 s between the two loads matches the refresh interval set above.
        assertEquals(listOf(5L), gaps("xml loaded"))

        xml.destroy()
        val count = events.size
        // 70 steps of 100 ms give 7 s of looper time, longer than a refresh interval and longer
        // than late's next backoff.
        repeat(70) { // 7 s of the looper's time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep gives the SDK's work threads time to deliver anything they
            // would still post.
            Thread.sleep(10)
        }
        assertEquals(count, events.size)
        // Destroy removes the ad views from both banners.
        assertEquals(0, xml.childCount + late.childCount)
        // The retry "late" had scheduled never fetched its config
        assertFalse(AppServices.mainAdapterFor("late")!!.isInitialized())
    }
}
