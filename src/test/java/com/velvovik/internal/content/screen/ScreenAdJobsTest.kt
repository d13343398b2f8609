/*
 * Robolectric tests that run interstitial, rewarded and app open ads end to end through the AdMob
 * adapter and compare the exact callback sequence an app receives. The top-level helpers are
 * shared with ScreenAdRulesTest. events swaps in a recording screen callback, tap and close press
 * views in the dialog the shown ad opened, config builds a one-provider JSON config, and activity
 * and setLaunchMode prepare the host activity. Each test starts the SDK with its own config, and
 * stop shuts it down afterwards.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.android.CAS
import com.velvovik.TestSdk
import com.velvovik.TestSdk.idleUntil
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.adapters.StandInScreenAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.OnRewardEarnedListener
import com.velvovik.sdk.screen.ScreenAdContentCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections

/** What an app hears from [ad]: "loaded", "shown <unit id>"... */
fun events(ad: BaseScreenAd): MutableList<String> {
    // Synchronized so that callbacks appending from another thread cannot race with the reads in
    // idleUntil conditions.
    val e = Collections.synchronizedList(ArrayList<String>())
    (ad.request as ScreenAdRequest).screenCallback = object : ScreenAdContentCallback {
        override fun onAdLoaded(i: AdContentInfo) { e += "loaded" }
        override fun onAdFailedToLoad(f: AdFormat, error: AdError) { e += "loadFailed ${error.code}" }
        override fun onAdShowed(i: AdContentInfo) { e += "shown ${i.sourceUnitId}" }
        override fun onAdFailedToShow(f: AdFormat, error: AdError) { e += "showFailed ${error.code}" }
        override fun onAdClicked(i: AdContentInfo) { e += "clicked" }
        override fun onAdDismissed(i: AdContentInfo) { e += "dismissed" }
    }
    return e
}

/**
 * Clicks the view with this tag in the window of the last dialog StandInScreenAd opened; the !!
 * calls throw if no dialog was shown.
 */
fun tap(tag: String) = StandInScreenAd.lastDialog!!.window!!.decorView.findViewWithTag<View>(tag).performClick()

fun close(e: List<String>) {
    // One more than the dismissals so far, so close waits for exactly one new "dismissed" even
    // when earlier ones are already in the list.
    val n = e.count { it == "dismissed" } + 1
    tap("close")
    idleUntil("dismissed") { e.count { it == "dismissed" } == n }
}

/** One AdMob provider; [unit] "Core" loads directly, any other through the waterfall. */
fun config(unit: String = "Core", more: String = "", r: String = "r") =
    """{"i":[1],"r":[1],$more"providers":[{"source":0,"net":"AdMob","unit":"$unit",
    "params":{"inter_AdUnit":"i","reward_AdUnit":"$r"}}]}"""

fun activity(intent: Intent? = null): Activity = Robolectric.buildActivity(Activity::class.java, intent).setup().get()

/**
 * Registers a launch mode for the plain Activity class in the shadow package manager, so
 * activities built afterwards report it.
 */
fun setLaunchMode(mode: Int) = shadowOf(TestSdk.app.packageManager).addOrUpdateActivity(
    ActivityInfo().apply { name = Activity::class.java.name; packageName = TestSdk.app.packageName; launchMode = mode })

@RunWith(RobolectricTestRunner::class)
class ScreenAdJobsTest {
    @After fun stop() = TestSdk.stop()

    @Test
    fun interstitial() {
        TestSdk.start(mapOf("a" to config()))
        val act = activity()
        val ad = InterstitialAd(act, "a")
        val other = RewardedAd(act, "a")
        val e = events(ad)
        val o = events(other)
        // Nothing has loaded yet, so this show fails with 5, the first entry of the expected list.
        ad.loadAd(act)
        other.requestLoad(act)
        ad.setAutoReloadEnabled(true)
        idleUntil("loaded") { "loaded" in e && "loaded" in o }
        ad.loadAd(act)
        idleUntil("shown") { "shown i" in e }
        // Showing the rewarded ad while the interstitial is on screen fails with 12.
        other.loadAd(act)
        // Destroying the ad on screen does not close it: the click and dismissal below still reach
        // e, and auto reload then loads it again.
        ad.destroy()
        tap("click")
        close(e)
        idleUntil("reloaded") { e.last() == "loaded" }
        // With a 30 s interval right after a show, this show fails with 11; with the interval back
        // at 0, the next show goes ahead.
        CAS.settings.interstitialInterval = 30
        ad.loadAd(act)
        CAS.settings.interstitialInterval = 0
        ad.loadAd(act)
        idleUntil("shown again") { e.last() == "shown i" }
        ad.requestLoad(null)
        // The refused load clears the held ad; the stand-in closes when destroyed
        idleUntil("reloaded after") { e.last() == "loaded" && "loadFailed 12" in e }
        ad.destroy()
        ad.loadAd(act)
        assertEquals(listOf("showFailed 5", "loaded", "shown i", "clicked", "dismissed", "loaded",
            "showFailed 11", "shown i", "loadFailed 12", "dismissed", "loaded"), e)
        assertEquals(listOf("loaded", "showFailed 12"), o)
    }

    @Test
    fun rewardedExtraFill() {
        // The rewarded unit never fills, so the ad is filled from the interstitial unit i. The
        // reward listener and onComplete still fire before the dismissal.
        TestSdk.start(mapOf("a" to config("W", r = "nofill")))
        val act = activity()
        val ad = RewardedAd(act, "a")
        val e = events(ad)
        ad.requestLoad(act)
        idleUntil("loaded") { "loaded" in e }
        ad.rewardListener = OnRewardEarnedListener { e += "reward" }
        ad.adCallback = object : AdCallback { override fun onComplete() { e += "complete" } }
        ad.loadAd(act)
        close(e)
        assertEquals(listOf("loaded", "shown i", "reward", "complete", "dismissed"), e)
    }

    @Test
    fun appOpenDirect() {
        TestSdk.start(mapOf("a" to config(more = """"admob_app_open_ad":"x/1",""")))
        val act = activity()
        val ad = AppOpenAd(act, "a")
        val e = events(ad)
        (ad.request as ScreenAdRequest).loadCallback = object : LoadAdCallback {
            override fun onAdLoaded() { e += "onAdLoaded" }
            override fun onAdFailedToLoad(error: AdError) { e += "onAdFailedToLoad" }
        }
        ad.requestLoad(act)
        idleUntil("loaded") { "onAdLoaded" in e }
        // A second load while one is held reports "loaded" to the screen callback again, but does
        // not call onAdLoaded on loadCallback.
        ad.requestLoad(act)
        ad.loadAd(act)
        close(e)
        assertEquals(listOf("loaded", "onAdLoaded", "loaded", "shown x/1", "dismissed"), e)
    }

    @Test
    fun autoShow() {
        TestSdk.start(mapOf("a" to config("W")))
        val ad = InterstitialAd(TestSdk.app, "a")
        val e = events(ad)
        ad.setAutoShow(true)
        ad.requestLoad(null)
        idleUntil("loaded") { "loaded" in e }
        // Creating an activity triggers the auto show of the loaded ad, which close then
        // dismisses.
        val act = activity()
        close(e)
        ad.setAutoReloadEnabled(true)
        // The load ends when the main looper delivers it; the show waits
        ad.loadAd(act)
        assertEquals(null, BaseScreenAd.displayedAd)
        idleUntil("shown after load") { e.last() == "shown i" }
        close(e)
        idleUntil("reloaded") { e.last() == "loaded" }
        // An activity created right after the dismissal does not auto show. Moving cooldownUntil
        // 10 s back ends the screen service's cooldown, so the next activity does.
        activity()
        assertEquals(null, BaseScreenAd.displayedAd)
        AppServices.screenService.cooldownUntil -= 10_000
        activity()
        idleUntil("auto shown again") { e.last() == "shown i" }
        assertEquals(listOf("loaded", "shown i", "dismissed", "loaded", "shown i", "dismissed", "loaded", "shown i"), e)
    }

    @Test
    fun launcherRestart() {
        TestSdk.start(mapOf("a" to config("W")))
        val act = activity()
        val ad = InterstitialAd(act, "a")
        val e = events(ad)
        ad.requestLoad(act)
        idleUntil("loaded") { "loaded" in e }
        ad.loadAd(act)
        idleUntil("shown") { "shown i" in e }
        setLaunchMode(ActivityInfo.LAUNCH_SINGLE_TASK)
        val start = System.currentTimeMillis()
        // A launcher intent reaches a singleTask activity while an ad is shown. At least 3 s later
        // the show fails with 13 and displayedAd is cleared.
        activity(Intent().addCategory(Intent.CATEGORY_LAUNCHER))
        idleUntil("failed") { "showFailed 13" in e }
        assert(System.currentTimeMillis() - start >= 3000 && BaseScreenAd.displayedAd == null)
    }
}
