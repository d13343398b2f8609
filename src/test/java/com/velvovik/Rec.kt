/*
 * Test helpers for screen ads. A config is built from p entries, such as the one-provider CORE,
 * and inter serves it under id "c" and starts the SDK before creating an interstitial. Rec then
 * hooks into that ad's request and keeps its load and show-failure callbacks as strings. Create
 * the Rec before requesting a load, so that no callback is missed; await pumps the looper until
 * the wanted event has arrived often enough.
 */
package com.velvovik

import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.screen.InterstitialAd
import com.velvovik.internal.content.screen.BaseScreenAd
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdContentCallback
import java.util.Collections

/**
 * Every provider uses source 0; the id goes into the AdUnit parameter, so an empty id gives an
 * empty unit parameter.
 */
fun p(unit: String, id: String = "", net: String = "AdMob") =
    """{"source":0,"net":"$net","unit":"$unit","params":{"AdUnit":"$id"}}"""

val CORE = """{"i":[1],"providers":[${p("Core", "u1")}]}"""

internal fun inter(config: String = CORE) = InterstitialAd(TestSdk.start(mapOf("c" to config)), "c")

/** The load and show failure callbacks of [ad]. */
class Rec(ad: BaseScreenAd) : ScreenAdContentCallback {
    // Synchronized because callbacks can be appended from SDK work threads while the test reads
    // the list.
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())

    // The assignment replaces the request's screen callback, so a second Rec on the same ad takes
    // over the events.
    init {
        (ad.request as ScreenAdRequest).screenCallback = this
    }

    override fun onAdLoaded(info: AdContentInfo) { events += "loaded" }

    override fun onAdFailedToLoad(format: AdFormat, error: AdError) { events += "failed ${error.code}" }

    override fun onAdFailedToShow(format: AdFormat, error: AdError) { events += "show failed ${error.code}" }

    fun count(e: String) = events.count { it == e }

    // Waits until at least n events equal e; for example, await("failed 3", 3) needs three "failed
    // 3" entries.
    fun await(e: String = "loaded", n: Int = 1) = TestSdk.idleUntil(e) { count(e) >= n }
}
