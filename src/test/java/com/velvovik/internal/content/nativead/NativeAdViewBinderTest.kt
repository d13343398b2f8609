/*
 * Robolectric tests of binding a native ad into a CASNativeView: the app's own asset views,
 * AdChoices placement, hiding empty assets, icon loading from a file URI, media sizing, render
 * failures reported as show failures, and the compact inline template. TestContent is a minimal
 * MediationNativeAdContent whose required media height and render failure are chosen per test.
 * attach places a view in a freshly built Activity so that it is attached to a window.
 */
package com.velvovik.internal.content.nativead

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.View.MeasureSpec.*
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.velvovik.sdk.android.R
import com.velvovik.TestSdk
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.nativead.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** App-facing native content with the assets a test needs. */
class TestContent(private val mediaHeight: Int = 0, private val renderError: Throwable? = null) : MediationNativeAdContent() {
    override val mediaContentHeightRequired get() = mediaHeight
    override fun createMediaContentView(context: Context) = ImageView(context)
    override fun onRenderedInView(view: ViewGroup, nativeBox: ViewGroup, assetViews: NativeAdAssetViews, listener: MediationAdListener) {
        // Throwing here exercises the path that turns a render failure into a show failure.
        renderError?.let { throw it }
    }
}

fun attach(view: View) = Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)

@RunWith(RobolectricTestRunner::class)
class NativeAdViewBinderTest {
    @After
    fun stop() = TestSdk.stop()

    @Test
    fun bindsIntoTheAppsOwnViews() {
        val app = TestSdk.start(mapOf("cas" to "{}"))
        val handler = NativeAdHandler(app, "cas", object : NativeAdContentCallback {
            override fun onNativeAdLoaded(nativeAd: NativeAdContent, info: AdContentInfo) {}
            override fun onNativeAdFailedToLoad(error: AdError) {}
        })
        val view = CASNativeView(app)
        view.headlineView = TextView(app)
        view.bodyView = TextView(app)
        view.iconView = ImageView(app)
        view.starRatingView = RatingBar(app)
        view.mediaView = CASMediaView(app).apply { imageScaleType = ImageView.ScaleType.FIT_XY }
        // The clickable views are put into the renderer's container, so they are part of the
        // rendered view.
        view.clickableViews.forEach { view.renderer.container.addView(it) }
        attach(view)
        val file = File(app.cacheDir, "icon.png")
        // A 4×4 PNG in the cache directory, later loaded through its file URI.
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val ad = TestContent().apply {
            headline = "Head"
            body = ""
            iconUri = Uri.fromFile(file)
            starRating = 3.5
            listener = handler
        }
        // Placements 0 to 3 give the Gravity values TOP|LEFT, TOP|RIGHT, BOTTOM|RIGHT and
        // BOTTOM|LEFT.
        val gravities = (0..3).map {
            (handler.request as NativeAdRequest).adChoicesPlacement = it
            view.setNativeAd(ad)
            (view.adChoicesView!!.layoutParams as FrameLayout.LayoutParams).gravity
        }
        assertEquals(listOf(0x33, 0x35, 0x55, 0x53), gravities)
        // -2 is WRAP_CONTENT in both dimensions.
        assertEquals(-2 to -2, view.adChoicesView!!.layoutParams.run { width to height })
        assertEquals(View.VISIBLE, view.headlineView!!.visibility)
        // An empty body hides its view with GONE.
        assertEquals(View.GONE, view.bodyView!!.visibility)
        assertEquals(3.5f, (view.starRatingView as RatingBar).rating)
        val media = view.mediaView!!
        assertEquals(ImageView.ScaleType.FIT_XY, (media.getChildAt(0) as ImageView).scaleType)
        media.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(0, UNSPECIFIED))
        // With TestContent's required media height left at 0, an exact width of 320 measures to a
        // height of 180.
        assertEquals(180, media.measuredHeight)
        // After a successful bind, bit 1 is not clear; the failed-render test expects it clear.
        assertFalse(handler.isBitClear(1))
        // The icon from the URI arrives later, so the test pumps the looper until a bitmap is set.
        TestSdk.idleUntil("icon") { view.iconView!!.drawable is BitmapDrawable }
        ad.icon = ColorDrawable()
        view.setNativeAd(ad)
        // A drawable on the ad is used as is.
        assertSame(ad.icon, view.iconView!!.drawable)
        ad.icon = null
        ad.iconUri = null
        view.setNativeAd(ad)
        // With neither a drawable nor a URI, the icon view is hidden.
        assertEquals(View.GONE, view.iconView!!.visibility)
    }

    @Test
    fun failedRenderIsNotReportedAsShown() {
        val app = TestSdk.start(mapOf("cas" to "{}"))
        val failed = mutableListOf<Int>()
        val handler = NativeAdHandler(app, "cas", object : NativeAdContentCallback {
            override fun onNativeAdLoaded(nativeAd: NativeAdContent, info: AdContentInfo) {}
            override fun onNativeAdFailedToLoad(error: AdError) {}
            override fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError) { failed += error.code }
        })
        val view = CASNativeView(app)
        attach(view)
        // UnsupportedOperationException and Error are reported with code 0, IllegalStateException
        // with code 6.
        for ((i, error) in listOf(UnsupportedOperationException(), IllegalStateException(), Error()).withIndex()) {
            val ad = TestContent(renderError = error).apply { listener = handler; expiresCallback = handler }
            handler.currentAd = ad
            view.setNativeAd(ad)
            // Show failures arrive later, so each round waits for its own report before the next.
            TestSdk.idleUntil("show failure $i") { failed.size > i }
        }
        assertEquals(listOf(0, 6, 0), failed)
        assertTrue(handler.isBitClear(1))
    }

    @Test
    fun compactTemplateDropsRatingAndDividerAndHidesShortMedia() {
        val view = CASNativeView(TestSdk.app)
        // A 320×40 inline size selects the compact template.
        view.setAdTemplateSize(AdSize.getInlineBanner(320, 40))
        attach(view)
        val states = listOf(
            TestContent(40).apply { advertiser = "A" },
            TestContent(40).apply { body = "B" },
            TestContent(41).apply { advertiser = "A" }
        ).map { ad ->
            ad.starRating = 4.0
            view.setNativeAd(ad)
            listOf(view.mediaView, view.starRatingView, view.findViewById(R.id.cas_native_body_divider)).map { it!!.visibility }
        }
        // 0 is VISIBLE and 8 is GONE, for media, rating and divider. 40 high media with an
        // advertiser shows only the media. A body with no advertiser shows all three. 41 high
        // media hides the media and the divider but shows the rating.
        assertEquals(listOf(listOf(0, 8, 8), listOf(0, 0, 0), listOf(8, 0, 8)), states)
    }
}
