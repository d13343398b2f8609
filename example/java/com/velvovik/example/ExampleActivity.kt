/*
 * Sets up the SDK and every ad kind in onCreate, in a fixed order. The SDK starts first, then the
 * layout's banner and native views get their listeners, and each screen ad gets its callbacks
 * before its load is requested. Every callback goes through log, which keeps the line in events
 * and prints it. The show methods and onDestroy are driven from outside, by a test or by the
 * system.
 */
package com.velvovik.example

import android.app.Activity
import android.os.Bundle
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.internal.content.nativead.NativeAdHandler
import com.velvovik.internal.content.screen.AppOpenAd
import com.velvovik.internal.content.screen.BaseScreenAd
import com.velvovik.internal.content.screen.InterstitialAd
import com.velvovik.internal.content.screen.RewardedAd
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.velvovik.sdk.screen.OnRewardEarnedListener
import com.velvovik.sdk.screen.ScreenAdContentCallback

/**
 * An app screen with a banner and a native template view that also loads an interstitial, a
 * rewarded and an app open ad, printing every callback.
 */
class ExampleActivity : Activity() {

    lateinit var banner: CASBannerView
    lateinit var nativeView: CASNativeView
    lateinit var nativeAds: NativeAdHandler
    internal lateinit var interstitial: InterstitialAd
    internal lateinit var rewarded: RewardedAd
    lateinit var appOpen: AppOpenAd

    /**
     * Holds every log line in arrival order. ExampleRun matches entries by prefix, so changing the
     * "Name: event" wording breaks its waits.
     */
    val events = ArrayList<String>()

    fun log(event: String) {
        events.add(event)
        println("[example] $event")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContentView, because the banner in the layout takes its CAS id
        // from CAS.manager when it is inflated.
        CAS.initialize(this, CAS_ID)
        setContentView(R.layout.example_activity)

        // Both views come from the layout, so a missing id fails here with a NullPointerException
        // rather than later.
        banner = findViewById<CASBannerView>(R.id.example_banner)!!
        banner.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) = log("Banner: loaded")
            override fun onAdViewFailed(view: CASBannerView, error: AdError) = log("Banner: failed $error")
            override fun onAdViewClicked(view: CASBannerView) = log("Banner: clicked")
            override fun onAdViewPresented(view: CASBannerView, info: AdContentInfo) =
                log("Banner: presented ($info)")
        }

        nativeView = findViewById<CASNativeView>(R.id.example_native)!!
        nativeView.setAdTemplateSize(AdSize.MEDIUM_RECTANGLE)
        // The native ad is bound into nativeView only from the loaded callback, so the template
        // stays empty until a load succeeds.
        nativeAds = NativeAdHandler(this, CAS_ID, object : NativeAdContentCallback {
            override fun onNativeAdLoaded(nativeAd: NativeAdContent, info: AdContentInfo) {
                log("Native: loaded ($info)")
                nativeView.setNativeAd(nativeAd)
            }

            override fun onNativeAdFailedToLoad(error: AdError) = log("Native: failed $error")
            override fun onNativeAdClicked(nativeAd: NativeAdContent, info: AdContentInfo) = log("Native: clicked")
        })
        nativeAds.requestLoad(this)

        // also runs load before the assignment, so each ad has its screen callback before its
        // first load request.
        interstitial = InterstitialAd(this, CAS_ID).also { load(it, "Interstitial") }
        rewarded = RewardedAd(this, CAS_ID).also { load(it, "Rewarded") }
        // The app open ad gets a load callback as well as the screen callback set in load, so one
        // successful load logs two "loaded" lines.
        appOpen = AppOpenAd(this, CAS_ID)
        (appOpen.request as ScreenAdRequest).loadCallback = object : LoadAdCallback {
            override fun onAdLoaded() = log("App open: loaded (load callback)")
            override fun onAdFailedToLoad(error: AdError) = log("App open: failed $error")
        }
        load(appOpen, "App open")
    }

    /**
     * The cast throws ClassCastException if the ad's request is not a ScreenAdRequest.
     */
    private fun load(ad: BaseScreenAd, name: String) {
        (ad.request as ScreenAdRequest).screenCallback = object : ScreenAdContentCallback {
            override fun onAdLoaded(info: AdContentInfo) = log("$name: loaded (screen callback)")
            override fun onAdFailedToLoad(format: AdFormat, error: AdError) = log("$name: failed to load $error")
            override fun onAdShowed(info: AdContentInfo) = log("$name: shown ($info)")
            override fun onAdFailedToShow(format: AdFormat, error: AdError) = log("$name: failed to show $error")
            override fun onAdClicked(info: AdContentInfo) = log("$name: clicked")
            override fun onAdDismissed(info: AdContentInfo) = log("$name: dismissed")
        }
        ad.requestLoad(this)
    }

    fun showInterstitial() = interstitial.loadAd(this)

    /**
     * The reward listener is set before the call, so a reward earned during this show is logged.
     */
    fun showRewarded() {
        rewarded.rewardListener = OnRewardEarnedListener { log("Rewarded: reward earned") }
        rewarded.loadAd(this)
    }

    fun showAppOpen() = appOpen.loadAd(this)

    override fun onDestroy() {
        // Releases every ad made in onCreate. The lateinit fields are all assigned there, so this
        // relies on onCreate having completed.
        banner.destroy()
        nativeAds.clearCurrentAd(false)
        interstitial.destroy()
        rewarded.destroy()
        appOpen.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * The same id is used to start the SDK and for every ad, and ExampleRun maps it to the
         * config it serves.
         */
        const val CAS_ID = "example-app"
    }
}
