package com.velvovik.internal.mediation

import com.velvovik.internal.content.screen.InterstitialAd
import com.velvovik.mediation.adapters.AdMobAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediationConfigTest {

    private val json = """
        {
          "b": [0, 2],
          "i": [1, 3],
          "providers": [
            {"source": 0, "net": "AdMob", "loader": "Mediation", "unit": "Waterfall", "params": {"inter_AdUnit": "inter-1"}},
            {"source": 0, "net": "AdMob", "loader": "Core", "unit": "Core", "params": {"AdUnit": "core-1"}}
          ],
          "banner_refresh": 45,
          "inter_delay": 20
        }
    """

    @Test
    fun interstitialSelectsTheCoreProviderOfTheRemoteConfig() {
        val main = MainAdAdapter("test-cas")
        val config = MediationConfig(json)
        config.adapter = main
        config.isInitialized = true
        main.config = config
        assertEquals(45, main.bannerRefreshInterval)
        assertEquals(2, config.providers.size)

        val ad = InterstitialAd(RuntimeEnvironment.getApplication(), "test-cas")
        ad.selectLoader(main)

        val request = ad.request
        assertSame(config.providers[1], request.launchInfo)
        assertTrue(request.adapter is AdMobAdapter)
        assertEquals(20, ad.lockedInterval)
    }
}
