/*
 * Robolectric tests of MediationConfig. They check that a served JSON config is parsed into its
 * fields and that copyFrom carries the shared fields over. They also check how selectLoader picks
 * a provider for an ad, skipping networks with no adapter and staying with the main adapter until
 * the config is initialized.
 */
package com.velvovik.internal.mediation

import com.velvovik.*
import com.velvovik.internal.content.screen.AppOpenAd
import com.velvovik.internal.content.screen.InterstitialAd
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.adapters.AdMobAdapter
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MediationConfigTest {

    @After
    fun stop() = TestSdk.stop()

    private fun logged(text: String) = ShadowLog.getLogs().count { text in it.msg }

    /**
     * The fields copyFrom is expected to carry, in a fixed order so that two configs compare as
     * lists.
     */
    private fun MediationConfig.copied() = listOf(changed, privacy, interDelay, bannerRefresh, appName,
        category, storeUrl, location, privacyPref, userCountry, userIP, trialAdFreeSec, consentPlatform)

    @Test
    fun servedConfigIsParsedAndInterstitialLoadsThroughItsCoreProvider() {
        val ad = inter("""{"b":[0,2],"i":[1,3],"r":["x"],"o":[],"n":[0,0],"providers":[${p("W", "w")},${p("Core", "core")}],
"bLoadOptions":3,"consentPlatform":1,"privacyPref":2,"admob_app_id":"a","admob_app_open_ad":"o","applovin_app_id":"l",
"allow_endless":1,"banner_refresh":45,"inter_delay":20,"revenueCommission":5,"appName":"n","storeUrl":"s","category":"g",
"userIP":"ip","Location":"lo","userCountry":"cc","privacy":"p","collectAnalytics":1,"trialAdFreeSec":0,"collectIssues":1,
"blockedIABCategory":["I"],"blockedAdDomain":["d"],"blockedAdApps":["x"],"pausedNets":[,"y"]}""")
        val rec = Rec(ad)
        ad.requestLoad(null)
        rec.await()
        val c = AppServices.mainAdapterFor("c")!!.config
        // Of the two interstitial providers, the Core one at index 1 loads, with its unit core.
        assertSame(c.providers[1], ad.request.launchInfo)
        assertEquals("core", ad.currentAd!!.unitId)
        // inter_delay 20 becomes the ad's lockedInterval.
        assertEquals(20, ad.lockedInterval)
        assertEquals(listOf(false, "p", 20, 45, "n", "g", "s", "lo", 2, "cc", "ip", 0, 1), c.copied())
        assertEquals(listOf("a", "o", "l", 1, 5, 1, 1, "I", "d", "x", null, 3, 2), with(c) {
            listOf(admobAppId, admobAppOpenAd, applovinAppId, allowEndless, revenueCommission, collectAnalytics,
                collectIssues, blockedIABCategories!![0], blockedAdDomains!![0], blockedAdApps!![0], pausedNets,
                loadOptions[0], loadOptions[1])
        })
        // loadWeights[6] holds the weights 0 and 2, and slots 2 to 4 are null. Two "Opt Array
        // failed" lines are logged, and pausedNets, given [,"y"], is null.
        assertEquals(listOf(0f, 2f, null, null, null), c.loadWeights[6]!!.toList() + c.loadWeights.slice(2..4))
        assertEquals(2, logged("Opt Array failed"))
        val copy = MediationConfig()
        copy.copyFrom(c)
        assertEquals(c.copied(), copy.copied())
    }

    @Test
    fun selectLoaderSkipsMissingAdaptersAndWaitsForMainAdapter() {
        TestSdk.reset()
        val main = MainAdAdapter("s")
        main.config = MediationConfig("""{"i":[0,1,1,1],"o":[1],
            "providers":[${p("Core")},${p("Core", net = "None")},${p("W")},${p("Core")}]}""")
        val inter = InterstitialAd(TestSdk.app, "s")
        val r = inter.request
        val open = AppOpenAd(TestSdk.app, "s")
        inter.selectLoader(main)
        open.selectLoader(main)
        // Before the config is initialized, the interstitial stays with the main adapter, while
        // the app open ad already has AdMob from provider 0. The None network is logged as missing
        // once.
        assertSame(main, r.adapter)
        assertTrue(open.request.adapter is AdMobAdapter)
        assertEquals(1, logged("Adapter None not found"))
        main.config.isInitialized = true
        inter.selectLoader(main)
        // Once initialized, the interstitial takes provider 3: provider 0 has weight 0, and
        // provider 1's network None has no adapter.
        assertSame(main.config.providers[3], r.launchInfo)
        assertTrue(r.adapter is AdMobAdapter)
        main.removeCandidate(r.format, main.config.providers[3])
        inter.selectLoader(main)
        // With that candidate removed, selection falls back to the main adapter.
        assertSame(main, r.adapter)
    }
}
