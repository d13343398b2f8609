/*
 * Robolectric tests of the CASNativeView template. An ad set before attaching binds only once the
 * view is attached, and re-applying a size keeps the same asset views. Each inline banner height
 * band gets its own layout and text sizes.
 */
package com.velvovik.internal.content.nativead

import android.widget.ImageView.ScaleType.CENTER_INSIDE
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.velvovik.TestSdk
import com.velvovik.sdk.android.R
import com.velvovik.sdk.nativead.CASNativeView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAdViewHolderTest {
    @Test
    fun templateBindsOnceAttachedAndKeepsItsViews() {
        val view = CASNativeView(TestSdk.app)
        view.setAdTemplateSize(AdSize.BANNER)
        val headline = view.headlineView!!
        view.setNativeAd(TestContent().apply { this.headline = "H"; starRating = 4.0 })
        // The ad is not bound yet: the headline stays empty until after the view is attached.
        assertEquals("", headline.text.toString())
        attach(view)
        view.setAdTemplateSize(AdSize.BANNER)
        assertSame(headline, view.headlineView)
        assertEquals("H", headline.text.toString())
        assertEquals("★★★★☆", (view.starRatingView as TextView).text.toString())
    }

    @Test
    fun heightBandsPickTheLayoutAndSizes() {
        val density = TestSdk.app.resources.displayMetrics.density
        val found = listOf(40, 50, 89, 90, 199, 200).map { height ->
            val view = CASNativeView(TestSdk.app)
            view.setAdTemplateSize(AdSize.getInlineBanner(320, height))
            assertEquals(11, view.clickableViews.size)
            assertNotNull(view.adChoicesView)
            // True when the icon is as wide as the banner height in pixels, rounded: height 40 at
            // density 2 gives (80 + 0.5).toInt() = 80.
            val iconSized = view.iconView!!.layoutParams.width == (height * density + 0.5f).toInt()
            listOf(view.findViewById<TextView>(R.id.cas_native_body_divider) != null,
                view.mediaView!!.imageScaleType == CENTER_INSIDE, iconSized,
                view.headlineView!!.textSize / density, view.advertiserView!!.textSize / density)
        }
        val small = listOf(true, false, true, 13f, 9f)
        val banner = listOf(false, false, true, 14f, 9f)
        val large = listOf(false, false, true, 20f, 17f)
        // Heights 40 give the small layout, 50 and 89 the banner one, and 90 and 199 the large
        // one. Height 200 gives a layout with a center-inside media view and an icon not sized to
        // the height.
        assertEquals(listOf(small, banner, banner, large, large, listOf(false, true, false, 15f, 9f)), found)
    }
}
