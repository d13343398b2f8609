/*
 * Robolectric tests of CAS.settings. They cover privacy values that survive an SDK restart and IAB
 * vendor consent read from default shared preferences. They also check that test device ids are
 * frozen once an ad has loaded, that the trial ad-free interval holds loads back, and the rules
 * for intervals, loading mode, banner refresh and adapter notifications.
 */
package com.velvovik.internal.impl

import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.internal.consent.ConsentPrefsCache
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsSettingsImplTest {
    private val s = CAS.settings

    @After
    fun stop() = TestSdk.stop()

    @Test
    fun privacySurvivesRestartVendorConsentAndTestIdsRefusedAfterInit() {
        TestSdk.reset()
        assertEquals(0, s.getVendorConsent(1))
        s.userConsent = 1; s.ccpaStatus = 2; s.taggedAudience = 1
        // Out-of-range values are ignored: the 1, 2, 1 set just before is what comes back after
        // the restart.
        s.userConsent = 3; s.ccpaStatus = -1; s.taggedAudience = 5
        val ad = inter()
        val rec = Rec(ad)
        s.testDeviceIDs = setOf("a")
        ad.requestLoad(null)
        rec.await()
        s.testDeviceIDs = setOf("b")
        assertEquals(setOf("a"), s.testDeviceIDs)
        // Zeroing the in-memory copy first shows that the restored values come from storage.
        AppServices.privacySettings.apply { userConsent = 0; ccpaStatus = 0; taggedAudience = 0 }
        TestSdk.stop()
        inter()
        assertEquals(listOf(1, 2, 1), listOf(s.userConsent, s.ccpaStatus, s.taggedAudience))
        ConsentPrefsCache.preferencesRef = null
        assertEquals(0, s.getVendorConsent(1))
        PreferenceManager.getDefaultSharedPreferences(TestSdk.app).edit()
            .putString("IABTCF_VendorConsents", "10").commit()
        // With "10", vendor 1 reads '1' and gives 1, while vendor 2 reads '0' and gives 2; with no
        // string stored, it gave 0.
        assertEquals(listOf(1, 2), listOf(s.getVendorConsent(1), s.getVendorConsent(2)))
    }

    @Test
    fun trialAdFreeIntervalHoldsLoadingBack() {
        val ad = inter()
        val rec = Rec(ad)
        s.trialAdFreeInterval = 120
        ad.requestLoad(null)
        assertEquals(listOf("failed 11"), rec.events)
        ad.autoReload = true
        ad.requestLoad(null)
        assertTrue(ad.loadJob!!.isJobActive())
        ad.setAutoReloadEnabled(false)
        s.trialAdFreeInterval = 30
        ad.requestLoad(null)
        TestSdk.idleUntil("ad") { ad.loadJob != null }
        val t = SystemClock.uptimeMillis()
        // Advances looper time by a second per poll. The load lands only after more than 25 s, so
        // the 30 s trial interval really holds it back.
        TestSdk.idleUntil("loaded") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); "loaded" in rec.events
        }
        assertTrue(SystemClock.uptimeMillis() - t > 25_000)
    }

    @Test
    fun intervalLoadingModeRefreshAndMuted() {
        val ad = inter()
        val rec = Rec(ad)
        s.interstitialInterval = 30
        s.restartInterstitialInterval()
        ad.loadAd(null)
        assertEquals(listOf("show failed 11"), rec.events)
        s.loadingMode = 5
        // Loading mode 5 turns autoload off for banners created afterwards.
        assertFalse(CASBannerView(TestSdk.app, "c").isAutoloadEnabled)
        s.bannerRefreshInterval = 4
        assertEquals(0, s.bannerRefreshInterval)
        var told = 0
        val f = AppServices.adapterFactory.javaClass.getDeclaredField("adapters").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val adapters = f.get(AppServices.adapterFactory) as MutableMap<String, Any>
        // A fake adapter placed in the factory's private map counts onSettingsChanged calls:
        // muting sounds and debug mode each notify once.
        adapters["T"] = object : MediationAdapterBase() { override fun onSettingsChanged() { told++ } }
        s.mutedAdSounds = true
        s.debugMode = true
        adapters.remove("T")
        assertEquals(2, told)
    }
}
