/*
 * Robolectric tests of the banner renderer behind CASBannerView: refresh-interval limits, the
 * refresh job's counter, how an ad size maps to a request's view type and format, loading in turn
 * across several views, and how content failures, render failures and an ad landing after destroy
 * are handled. setUp serves "app" with one AdMob provider whose banner and MREC units are bn and
 * mr, builds a view and records its load and failure callbacks as strings. Several tests drive the
 * renderer directly by assigning currentAd and calling its content callbacks, so no load takes
 * place.
 */
package com.velvovik.internal.content.banner

import android.view.View
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.TestSdk
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerRendererTest {
    private val events = ArrayList<String>()
    private lateinit var view: CASBannerView
    /**
     * A getter, so each read goes through whichever view is current.
     */
    private val renderer get() = view.renderer

    /** A banner ad whose view fails with [failure], if given. */
    private class Ad(val failure: Throwable? = null) : MediationAdBase(), MediationBannerAd {
        var destroyed = false
        /**
         * Throws the given failure, otherwise returns a TextView.
         */
        override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View =
            failure?.let { throw it } ?: TextView(TestSdk.app)
        override fun destroy() { destroyed = true }
    }

    @Before
    fun setUp() {
        TestSdk.start(mapOf("app" to """{"b":[1],"providers":[{"source":0,"net":"AdMob","loader":"Core",
            "unit":"Core","params":{"banner_AdUnit":"bn","mrec_AdUnit":"mr"}}]}"""))
        view = CASBannerView(TestSdk.app, "app")
        view.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { events += "loaded" }
            override fun onAdViewFailed(view: CASBannerView, error: AdError) { events += "failed ${error.code}" }
            override fun onAdViewClicked(view: CASBannerView) {}
            override fun onAdViewPresented(view: CASBannerView, info: AdContentInfo) {}
        }
    }

    @After
    fun tearDown() = TestSdk.stop()

    @Test
    fun refreshIntervalBelow5IsOffAndRemoteConfigLocksIt() {
        renderer.refreshInterval = 4
        // Values below 5 turn refresh off and read back as 0; 5 is kept.
        assertEquals(0, renderer.refreshInterval)
        renderer.refreshInterval = 5
        assertEquals(5, renderer.refreshInterval)
        val main = MainAdAdapter("app")
        // A remote banner_refresh of 12 locks the interval, so setting 40 reads back 12; a remote
        // value of 3 locks it at 0.
        for ((remote, locked) in listOf(12 to 12, 3 to 0)) {
            main.config = MediationConfig("""{"banner_refresh":$remote}""")
            // The remote value takes effect when the renderer selects the adapter carrying that
            // config.
            renderer.selectLoader(main)
            renderer.refreshInterval = 40
            assertEquals(locked, renderer.refreshInterval)
        }
    }

    @Test
    fun refreshJobReloadsOnTheRunThatReachesTheGlobalIntervalButNotWhileLoading() {
        CAS.settings.bannerRefreshInterval = 6
        // Each run counts one second toward the global interval of 6.
        val job = RefreshJob(renderer)
        repeat(5) { job.run() }
        // Five runs count up to 5 without starting a load.
        assertEquals(5 to false, job.elapsedSeconds to renderer.loading)
        job.run()
        // The sixth run reaches 6, resets the count to 0 and starts a load.
        assertEquals(0 to true, job.elapsedSeconds to renderer.loading)
        repeat(7) { job.run() }
        // While the renderer is loading, runs keep counting, 7 here, without reloading.
        assertEquals(7, job.elapsedSeconds)
    }

    @Test
    fun adSizeFromXmlOrCodeGivesTypeAndFormat() {
        val sizes = listOf(
            "Smart" to AdSize.BANNER, "Banner" to AdSize.BANNER,
            "Adaptive" to AdSize.getAdaptiveBannerInScreen(TestSdk.app),
            "Leaderboard" to AdSize.LEADERBOARD, "MREC" to AdSize.MEDIUM_RECTANGLE
        )
        sizes.forEachIndexed { i, (attr, size) ->
            val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.bannerSize, attr).build()
            val request = CASBannerView(TestSdk.app, attrs).renderer.request as BannerAdRequest
            // Smart, Banner and Adaptive expect view type 0, Leaderboard 1 and MREC 2; only MREC
            // expects the MREC format.
            assertEquals(attr, listOf(size, listOf(0, 0, 0, 1, 2)[i], if (i == 4) AdFormat.MREC else AdFormat.BANNER),
                listOf(request.adSize, request.adViewType, request.format))
        }
        // An inline size of 320×300 gives view type 2 with the INLINE_BANNER format.
        view.size = AdSize.getInlineBanner(320, 300)
        val request = renderer.request as BannerAdRequest
        assertEquals(2 to AdFormat.INLINE_BANNER, request.adViewType to request.format)
        view.size = AdSize.getInlineBanner(300, 40)
        // The request read before the size change is checked again, so setting size updates the
        // same request object; 300×40 gives view type 3.
        assertEquals(3 to AdFormat.INLINE_BANNER, request.adViewType to request.format)
        val native = BannerAdRequest(AdFormat.NATIVE, "app").apply { adSize = AdSize.LEADERBOARD }
        // A NATIVE request keeps its format with a leaderboard size and gets view type 1.
        assertEquals(1 to AdFormat.NATIVE, native.adViewType to native.format)
    }

    @Test
    fun waitingBannersLoadInTurnAndAnMrecLoadsItsOwnUnit() {
        // Three views share "app", so they compete for the same loader; each must end up with its
        // own ad.
        val views = listOf(view) + List(2) { CASBannerView(TestSdk.app, "app") }
        views.forEach { it.loadAd() }
        TestSdk.idleUntil("three banners") { views.all { it.renderer.currentAd != null } }
        assertEquals(AdFormat.BANNER, renderer.contentInfo.format)
        view.size = AdSize.MEDIUM_RECTANGLE
        view.loadAd()
        // After switching the view to MREC, the next load must use the MREC unit mr.
        TestSdk.idleUntil("mrec") { renderer.currentAd?.unitId == "mr" }
        assertEquals(AdFormat.MREC, renderer.contentInfo.format)
    }

    @Test
    fun contentFailureDropsTheShownAdOnlyOnCode1() {
        val ad = Ad()
        renderer.currentAd = ad
        renderer.onContentFailed(AdError.NO_FILL)
        // A no-fill failure keeps the ad already shown.
        assertSame(ad, renderer.currentAd)
        renderer.onContentFailed(AdError(1))
        assertNull(renderer.currentAd)
        // NO_FILL yields no failed callback; the callbacks are "loaded" while the ad is kept, then
        // "failed 1" when it is dropped.
        assertEquals(listOf("loaded", "failed 1"), events)
    }

    @Test
    fun renderFailureLoadsAFreshAdAndAnAdLandingAfterDestroyIsDestroyed() {
        // A non-banner ad and a banner ad whose view throws both fail to render, and either way a
        // freshly loaded ad's TextView must be shown.
        for (bad in listOf(object : MediationAdBase() {}, Ad(IllegalStateException()))) {
            events.clear()
            renderer.currentAd = bad
            renderer.onContentLoaded(bad)
            TestSdk.idleUntil("fresh ad") { "loaded" in events }
            assertTrue(view.getChildAt(0) is TextView)
        }
        view.destroy()
        val late = Ad()
        renderer.currentAd = late
        renderer.onContentLoaded(late)
        // An ad arriving after destroy is destroyed at once, is not kept, and adds no child view.
        assertTrue(late.destroyed)
        assertNull(renderer.currentAd)
        assertEquals(0, view.childCount)
    }
}
