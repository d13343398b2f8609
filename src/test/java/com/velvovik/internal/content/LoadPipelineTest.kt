/*
 * Robolectric tests of the screen-ad load pipeline: waterfall fallback, restarts onto the next
 * provider, failure-report reasons, retry backoff, queued loaders, success bookkeeping, unit-id
 * lookup and expiry. Most tests build an interstitial through inter or TestSdk.start and watch it
 * with Rec. Others call onAdLoadFailure and onAdLoadSuccess directly with the ad's own request, so
 * counters and log lines can be checked without a load. Ad and Bid are mediation ads whose revenue
 * precision and destroy call the tests can observe.
 */
package com.velvovik.internal.content

import android.os.Looper
import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.screen.BaseScreenAd
import com.velvovik.internal.content.screen.InterstitialAd
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.internal.mediation.LaunchMediationInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.sdk.AdFormat
import com.velvovik.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoadPipelineTest {

    open class Ad(p: Int = 3) : MediationAdBase() {
        var destroyed = false
        /**
         * The default precision is 3, so a change seen after a success shows that the success path
         * rewrote it.
         */
        init { revenuePrecision = p }
        override fun destroy() { destroyed = true }
    }

    /**
     * Same as Ad but also marked as a bid, which changes how success sets its price and precision.
     */
    class Bid : Ad(), MediationAdBid

    private fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    @After
    fun stop() = TestSdk.stop()

    @Test
    fun coreFailureRestartsAndWaterfallMovesOn() {
        // The first two providers do not load, so the ad must come from the third, whose unit is
        // u2.
        val ad = inter("""{"i":[1,2,2],"providers":[${p("Core", "")},${p("W", "nofill")},${p("W", "u2")}]}""")
        val rec = Rec(ad)
        ad.requestLoad(null)
        rec.await()
        assertEquals("u2", ad.currentAd!!.unitId)
        // Exactly one failure report with reason 4 is logged over the whole waterfall.
        assertEquals(1, ShadowLog.getLogs().count { "Failure report [reason 4]" in it.msg })
    }

    @Test
    fun coreRestartLooksUpTheNextProvidersUnitAndKeepsTheAppsCallback() {
        // "c" is listed first, so it is the id initialized; its first provider refuses, and the
        // restart must find u2 under the next provider.
        TestSdk.start(mapOf("c" to """{"i":[1,1],"providers":[${p("Core", "u1", "Refused")},${p("Core", "u2")}]}""",
            "t" to """{"i":[1],"providers":[${p("Core", "t", "Throwing")}]}"""))
        val ad = InterstitialAd(TestSdk.app, "c")
        Rec(ad).apply { ad.requestLoad(null) }.await()
        assertEquals("u2", ad.currentAd!!.unitId)
        // A loader that throws on the IO thread: the restart runs while that thread is still in
        // the failure callback (held there), and the app must still be told
        val slow = object : BaseScreenAd(TestSdk.app, "t", AdFormat.INTERSTITIAL) {
            override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
                super.onAdLoadFailure(request, error)
                Thread.sleep(300)
            }
        }
        Rec(slow).apply { slow.requestLoad(null) }.await("failed 3")
        // Once the failure has been reported, the ad no longer counts as loading.
        assertFalse(slow.loading)
    }

    @Test
    fun failureReportReasonsAndRetryBackoff() {
        val ad = inter()
        val r = ad.request
        r.launchInfo = LaunchMediationInfo(0, "AdMob", "L", 0)
        // The first call carries a cause and launch info; every later call also has a bid response
        // set.
        ad.onAdLoadFailure(r, AdErrorWithCause("x", Error()))
        r.bidResponse = "b"
        ad.onAdLoadFailure(r, AdError(0))
        ad.onAdLoadFailure(r, AdError(10))
        ad.onAdLoadFailure(r, AdError(3))
        // Four failures log only three reasons, in the order 16, 8, 4. split(' ')[3] is the fourth
        // word of the log line, the number with its closing bracket.
        assertEquals(listOf("16]", "8]", "4]"), ShadowLog.getLogs().filter { "[reason" in it.msg }.map { it.msg.split(' ')[3] })
        ad.autoReload = true
        // Each case sets retryCount, fails once and reads the new count: 5 with code 1 or 7
        // becomes 1, while 50 with code 3 becomes 51.
        for ((count, code, next) in listOf(Triple(5, 1, 1), Triple(5, 7, 1), Triple(50, 3, 51))) {
            ad.retryCount = count
            ad.onAdLoadFailure(r, AdError(code))
            assertEquals(next, ad.retryCount)
        }
        // A retry load job is scheduled and still active after the last case.
        assertTrue(ad.loadJob!!.isJobActive())
        // One more code-3 failure, now starting from 51, leaves no load job.
        ad.onAdLoadFailure(r, AdError(3))
        assertNull(ad.loadJob)
    }

    @Test
    fun retriesWaitLongerEachTime() {
        val ad = inter("""{"i":[1],"providers":[${p("Core", "nofill")}]}""")
        val rec = Rec(ad)
        ad.setAutoReloadEnabled(true)
        rec.await("failed 3")
        val t = System.currentTimeMillis()
        rec.await("failed 3", 3)
        // idleUntil moves looper time roughly as fast as wall time, so more than 2.5 s must pass
        // between the first and third failures.
        assertTrue(System.currentTimeMillis() - t > 2500)
    }

    @Test
    fun waitingLoaderStartsWhenRunningOneEnds() {
        val a = inter()
        Rec(a).apply { a.requestLoad(null) }.await()
        for (success in listOf(false, true)) {
            val b = InterstitialAd(TestSdk.app, "c")
            val rec = Rec(b)
            // a is made to look busy and placed in the adapter's queue at index 1, so b has to
            // wait behind it.
            a.loading = true
            AppServices.mainAdapterFor("c")!!.loadQueues[1] = DefaultLoadQueue().also { it.enqueue(a) }
            b.requestLoad(null)
            val t = System.currentTimeMillis() + 300
            // b must still be loading, with no "loaded" event, after at least 300 ms of waiting.
            TestSdk.idleUntil("b waits") { b.loading && System.currentTimeMillis() > t }
            assertFalse("loaded" in rec.events)
            // Both ways a can end, failure and success, must let b start.
            if (success) a.onAdLoadSuccess(a.request, Ad()) else a.onAdLoadFailure(a.request, AdError(3))
            rec.await()
        }
    }

    @Test
    fun successPriceDefaultsAndLateSuccessDestroysAd() {
        val ad = inter()
        val r = ad.request
        r.floor = 1.5
        val ads = listOf(Ad(), Ad(0), Bid(), Ad())
        for (a in ads) {
            if (a === ads[3]) r.bidResponse = "b"
            // The load callback is set again before each success; the ad delivered below without
            // it is destroyed.
            r.setLoadCallback(ad)
            ad.retryCount = 5
            r.onAdLoadSuccess(r, a)
            assertEquals(0, ad.retryCount)
        }
        // With a floor of 1.5, plain ads are priced at the floor, the precision-0 ad and the bid
        // at 0.0, and the ad delivered while a bid response is set at the floor again.
        assertEquals(listOf(1.5, 0.0, 0.0, 1.5), ads.map { it.costPerMille })
        // Precision goes 3→2 for a plain ad, stays 0 and 3 for the zero-precision ad and the bid,
        // and becomes 1 when a bid response is set.
        assertEquals(listOf(2, 0, 3, 1), ads.map { it.revenuePrecision })
        val late = Ad()
        r.onAdLoadSuccess(r, late)
        // Idling for zero time runs only tasks already due, among them the posted destroy of the
        // late ad.
        idle(Duration.ZERO)
        assertTrue(late.destroyed)
    }

    @Test
    fun unitIdIsLookedUpPerSource() {
        fun i(source: Int, unit: String, vararg keys: String) =
            LaunchMediationInfo(source, "", "", 0).apply { unitName = unit; keys.forEach { setParameter(it, it) } }
        // Sources 2 and 7 take the unit name unless 7 has an "id" parameter. Source 0 prefers
        // inter_AdUnit over "id", and 5 reads zoneID but gives "" when the unit name is Core.
        for ((info, unit) in listOf(i(2, "N") to "N", i(7, "N") to "N", i(7, "N", "id") to "id",
            i(23, "", "unit") to "unit", i(0, "", "id", "inter_AdUnit") to "inter_AdUnit",
            i(1, "", "PlacementID") to "PlacementID", i(5, "", "zoneID") to "zoneID",
            i(5, "Core", "zoneID") to "", i(9, "", "id") to "id")) {
            val r = ScreenAdRequest(AdFormat.INTERSTITIAL, "c")
            r.launchInfo = info
            r.adapter = object : MediationAdapterBase() {}
            // initAdapter resolves unitId from the launch info and the adapter.
            r.initAdapter()
            assertEquals(unit, r.unitId)
        }
    }

    @Test
    fun expiredAdFailsOrReloads() {
        val ad = inter()
        val rec = Rec(ad)
        ad.requestLoad(null)
        rec.await()
        // One hour of looper time expires the loaded ad; without auto reload the expiry is
        // reported as failure code 6.
        idle(Duration.ofHours(1))
        assertEquals(listOf("loaded", "failed 6"), rec.events)
        ad.setAutoReloadEnabled(true)
        // Turning auto reload on loads a second ad.
        rec.await(n = 2)
        idle(Duration.ofHours(1))
        rec.await(n = 3)
        // After auto reload is on, the next expiry reloads a third ad without reporting another
        // code-6 failure.
        assertEquals(1, rec.count("failed 6"))
    }
}
