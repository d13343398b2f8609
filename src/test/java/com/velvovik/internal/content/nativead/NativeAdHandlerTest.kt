/*
 * Robolectric tests of NativeAdHandler: loading native ads through a one-provider config, binding
 * them into a CASNativeView template, click and impression reporting, expiry, and how
 * dispatchFailure uses up its remaining request count. start serves id "cas" with the given native
 * unit and builds a handler on it. The callback appends each loaded ad to ads and every info or
 * error to events in arrival order, and the assertions index into that order.
 */
package com.velvovik.internal.content.nativead

import android.os.Looper
import android.view.View
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.velvovik.TestSdk
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeAdHandlerTest {
    private val ads = ArrayList<NativeAdContent>()
    private val events = ArrayList<Any>()
    private val callback = object : NativeAdContentCallback {
        override fun onNativeAdLoaded(nativeAd: NativeAdContent, info: AdContentInfo) { ads += nativeAd; events += info }
        override fun onNativeAdFailedToLoad(error: AdError) { events += error }
        override fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError) { events += error }
        override fun onNativeAdClicked(nativeAd: NativeAdContent, info: AdContentInfo) { events += info }
    }

    /**
     * The unit goes into native_AdUnit; with "nofill" the load fails with the no-fill code.
     */
    private fun start(unit: String) = NativeAdHandler(TestSdk.start(mapOf("cas" to
        """{"n":[1],"providers":[{"source":0,"net":"AdMob","unit":"Core","params":{"native_AdUnit":"$unit"}}]}""")), "cas", callback)

    @After
    fun stop() = TestSdk.stop()

    @Test
    fun loadsBindsClicksCountsImpressionsAndExpires() {
        val handler = start("n1")
        CAS.settings.debugMode = true
        val view = CASNativeView(TestSdk.app)
        view.setAdTemplateSize(AdSize.MEDIUM_RECTANGLE)
        attach(view)
        // Two loads, each bound and given an impression, so events[0] and events[1] hold their
        // load infos.
        for (n in 1..2) {
            handler.requestLoad(TestSdk.app)
            TestSdk.idleUntil("loaded") { ads.size == n }
            view.setNativeAd(ads.last())
            handler.onAdImpression(ads.last() as MediationNativeAdContent)
        }
        assertEquals("n1", (events[0] as AdContentInfo).sourceUnitId)
        assertEquals("Test native ad", view.headlineView!!.text)
        assertEquals(View.VISIBLE, view.starRatingView!!.visibility)
        view.callToActionView!!.performClick()
        // The click on the second ad adds events[2], a new info object rather than the one from
        // its load.
        assertTrue(events[2] is AdContentInfo && events[2] !== events[1])
        // One log line per impression reported.
        assertEquals(2, ShadowLog.getLogs().count { it.msg.contains("Impression") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        TestSdk.idleUntil("expired") { events.size > 4 }
        // An hour of looper time expires both ads, adding two EXPIRED errors after the three info
        // entries.
        assertEquals(listOf(AdError.EXPIRED, AdError.EXPIRED), events.drop(3))
        // Expired ads lose their listener.
        ads.forEach { assertNull((it as MediationNativeAdContent).listener) }
    }

    @Test
    fun failureReportsAndDispatchFailureCountsAttempts() {
        val handler = start("nofill")
        handler.requestLoad(TestSdk.app)
        TestSdk.idleUntil("failed") { events.isNotEmpty() }
        assertEquals(AdError.NO_FILL_CODE, (events[0] as AdError).code)
        handler.requestsLeft = 2
        handler.dispatchFailure(null)
        // With 2 left, a failure with a null error uses one request and starts another load.
        assertEquals(1, handler.requestsLeft)
        TestSdk.idleUntil("loaded again") { events.size > 1 }
        // The new load also ends, bringing the count to 0.
        assertEquals(0, handler.requestsLeft)
        handler.requestsLeft = 3
        handler.dispatchFailure(AdError.NO_FILL)
        // A NO_FILL failure takes the count from 3 straight to 0.
        assertEquals(0, handler.requestsLeft)
    }
}
