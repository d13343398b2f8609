/*
 * Robolectric tests of the rules a screen ad applies before loading or showing. They cover the
 * ad-free interval and load delay, one visible ad at a time and its one-minute timeout, the auto
 * show queue, rewarded extra fill and reward on dismissal, the direct app open loader and the
 * launcher check. The tests use the events, config, activity and setLaunchMode helpers from
 * ScreenAdJobsTest's file.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.android.CAS
import com.velvovik.TestSdk
import com.velvovik.TestSdk.idleUntil
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.LaunchMediationInfo
import com.velvovik.internal.mediation.NoAdapter
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.screen.OnRewardEarnedListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ScreenAdRulesTest {
    @After fun stop() = TestSdk.stop()

    @Test
    fun intervalAndLoadDelay() {
        TestSdk.start(mapOf("a" to config()))
        val ad = InterstitialAd(TestSdk.app, "a")
        val e = events(ad)
        // Allows 500 ms for the time the test itself takes.
        fun near(ms: Int) = assertEquals(ms.toDouble(), ad.loadDelay.toDouble(), 500.0)
        // The interval started 10 s ago, so a 30 s interstitial interval leaves about 20 000 ms.
        BaseScreenAd.intervalStartTime.set(System.currentTimeMillis() - 10_000)
        CAS.settings.interstitialInterval = 30
        near(20_000)
        // fallbackInterval 15 replaces the global 30 here: 15 s minus the 10 s elapsed leaves 5
        // 000 ms.
        ad.fallbackInterval = 15
        near(5_000)
        ad.lockedInterval = 0
        CAS.settings.restartInterstitialInterval()
        near(0)
        // lockedInterval 60 is counted from the restart just made, giving the full 60 000 ms.
        ad.lockedInterval = 60
        near(60_000)
        // The trial ad-free time (from the first launch) is larger
        CAS.settings.trialAdFreeInterval = 200
        near(200_000)
        // Over a minute: code 11 without auto reload, a later load with it
        ad.requestLoad(null)
        // requestLoad failed before auto reload was on, so enabling it is what schedules the
        // delayed load job.
        ad.setAutoReloadEnabled(true)
        assertEquals(listOf("loadFailed 11"), e)
        assert(!ad.loading && ad.loadJob!!.isJobActive())
    }

    @Test
    fun visibleAdTimeout() {
        TestSdk.start(mapOf("a" to config()))
        val act = activity()
        val ads = listOf(InterstitialAd(act, "a"), InterstitialAd(act, "a"), RewardedAd(act, "a"))
        val (a, b, r) = ads.map { events(it) }
        ads.forEach { it.requestLoad(act) }
        idleUntil("loaded") { "loaded" in a && "loaded" in b && "loaded" in r }
        ads[0].loadAd(act)
        idleUntil("a shown") { "shown i" in a }
        ads[1].loadAd(act)
        ads[0].lastShowTime -= 60_001
        // The shown ad is now more than a minute old, yet the rewarded show is still refused with
        // 12. The next interstitial show goes ahead, and the old ad gets showFailed 0.
        ads[2].loadAd(act)
        ads[1].loadAd(act)
        idleUntil("b shown") { "shown i" in b }
        assertEquals(listOf("loaded", "shown i", "showFailed 0"), a)
        assertEquals(listOf("loaded", "showFailed 12", "shown i"), b)
        assertEquals(listOf("loaded", "showFailed 12"), r)
    }

    @Test
    fun autoShowQueueOrder() {
        TestSdk.reset()
        val a = InterstitialAd(null, "a")
        val b = RewardedAd(null, "a")
        fun queue() = AppServices.screenService.autoShowQueue.map { it.get() }
        a.setAutoShow(true)
        b.setAutoShow(true)
        // Ads join the queue in the order auto show is turned on; queue entries are references
        // read with get.
        assertEquals(listOf(a, b), queue())
        a.setAutoShow(false)
        a.setAutoShow(true)
        // Turning auto show off and on again moves a to the end, and destroying an ad removes it.
        assertEquals(listOf(b, a), queue())
        b.destroy()
        assertEquals(listOf(a), queue())
    }

    @Test
    fun extraFillAndRewardOnDismiss() {
        val fill = """"rewarded_extra_fill":true,"always_reward_user":1,"""
        TestSdk.start(mapOf("off" to config(r = "nofill"), "core" to config(more = fill, r = "nofill"),
            "code10" to config("W", r = ""), "always" to config("W", fill)))
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = false
        val act = activity()
        val ads = listOf("off", "core", "code10", "always").map { RewardedAd(act, it) }
        val e = ads.map { events(it) }
        ads.forEach { it.requestLoad(act) }
        idleUntil("loads") { e.all { it.isNotEmpty() } }
        // off has no extra fill, so its nofill rewarded unit fails with 3. core is filled through
        // its interstitial unit, and code10's empty rewarded unit id fails with 10. always loads
        // its own unit r.
        assertEquals(listOf(listOf("loadFailed 3"), listOf("loaded"), listOf("loadFailed 10"), listOf("loaded")), e)
        val ad = ads[3]
        val reward = OnRewardEarnedListener { e[3] += "reward" }
        // Dismissed without, then with an earned reward: one reward each
        ad.rewardListener = reward
        ad.dismiss()
        ad.requestLoad(act)
        idleUntil("loaded") { e[3].last() == "loaded" }
        ad.rewardListener = reward
        ad.loadAd(act)
        close(e[3])
        assertEquals(listOf("loaded", "reward", "dismissed", "loaded", "shown r", "reward", "dismissed"), e[3])
    }

    @Test
    fun extraFillChoosesTheInterstitialProvider() {
        // Only the first provider is weighted for rewarded, and it never fills. Extra fill takes
        // the provider the interstitial weights pick, so the ad is unit i2.
        TestSdk.start(mapOf("a" to """{"r":[1,0],"i":[0,1],"rewarded_extra_fill":true,"providers":[
            {"source":0,"net":"AdMob","unit":"Core","params":{"reward_AdUnit":"nofill"}},
            {"source":0,"net":"AdMob","unit":"Core","params":{"inter_AdUnit":"i2"}}]}"""))
        val ad = RewardedAd(TestSdk.app, "a")
        val e = events(ad)
        ad.requestLoad(null)
        idleUntil("loaded") { e.isNotEmpty() }
        assertEquals(listOf("loaded"), e)
        assertEquals("i2", ad.currentAd!!.unitId)
    }

    @Test
    fun appOpenDirectLoader() {
        val r = ArrayList<String>()
        fun load(casId: String) = AppOpenAd(TestSdk.app, casId).also {
            (it.request as ScreenAdRequest).loadCallback = object : LoadAdCallback {
                override fun onAdLoaded() { r += it.request.unitId }
                override fun onAdFailedToLoad(error: AdError) { r += "failed ${error.code}" }
            }
            val n = r.size + 1
            it.requestLoad(null)
            idleUntil("load") { r.size == n }
        }
        TestSdk.start(mapOf(CAS.TEST_ID to config()))
        // The CAS test id loads under the fixed unit id at the head of the expected list, which is
        // not in its config.
        load(CAS.TEST_ID)
        val direct = """"admob_app_open_ad":"x/1","""
        TestSdk.start(mapOf("x" to config(more = """"admob_app_open_ad":"x","""),
            "o" to config(more = """"o":[1],$direct"""), "none" to config(more = direct)))
        // x, o and none each fail with 3; none fails after logging that the Direct loader found no
        // AdMob adapter.
        load("x")
        load("o")
        @Suppress("UNCHECKED_CAST")
        val registry = AdapterRegistry::class.java.getDeclaredField("adapters").apply { isAccessible = true }
            .get(AppServices.adapterFactory) as MutableMap<String, Any>
        // Reaches the registry's private adapters map by reflection to map AdMob to NoAdapter; the
        // finally block removes that entry even if the load throws.
        registry["AdMob"] = NoAdapter
        try {
            load("none")
        } finally {
            registry.remove("AdMob")
        }
        assertEquals(listOf("ca-app-pub-3940256099942544/9257395921", "failed 3", "failed 3", "failed 3"), r)
        assert(ShadowLog.getLogs().any { it.msg.contains("Adapter AdMob not found for Direct loader") })
    }

    @Test
    fun launcherCheckConditions() {
        TestSdk.start(mapOf("a" to config()))
        val ad = InterstitialAd(TestSdk.app, "a")
        fun scheduled(unit: String, mode: Int, category: String): Boolean {
            setLaunchMode(mode)
            ad.request.launchInfo = LaunchMediationInfo(JSONObject("""{"unit":"$unit"}"""))
            scheduleLauncherCheck(Robolectric.buildActivity(Activity::class.java, Intent().addCategory(category)).get())
            return BaseScreenAd.pendingJob?.isJobActive() == true
        }
        val single = ActivityInfo.LAUNCH_SINGLE_TASK
        val launcher = Intent.CATEGORY_LAUNCHER
        // No ad is displayed, so no check is scheduled. Each later case changes one thing from the
        // scheduled case (unit Core, singleTop, default category), and none of them schedules a
        // check.
        assertEquals(false, scheduled("W", single, launcher))
        BaseScreenAd.displayedAd = ad
        assertEquals(true, scheduled("W", single, launcher))
        assertEquals(false, scheduled("Core", single, launcher))
        assertEquals(false, scheduled("W", ActivityInfo.LAUNCH_SINGLE_TOP, launcher))
        assertEquals(false, scheduled("W", single, Intent.CATEGORY_DEFAULT))
    }
}
