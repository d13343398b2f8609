/*
 * Builds layout params for ad views and gives the base retry delay, a fixed 10 seconds that
 * ignores the settings passed in.
 */
package com.velvovik.internal

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings

object ViewUtils {
    /**
     * The base delay of automatic load retries, in ms.
     */
    @Suppress("UNUSED_PARAMETER")
    fun retryDelay(settings: AdsSettings): Int = 10000

    /**
     * Centered layout params of a banner of [size]; an adaptive banner fills the width.
     */
    fun bannerLayout(size: AdSize, context: Context, adViewType: Int = -1): ViewGroup.LayoutParams {
        val pixels = size.toPixels(context)
        // Adaptive banners stretch to the parent width unless adViewType is 2. The height is
        // always the size's pixel height; for example, BANNER at density 2 gives 640x100 px,
        // centered.
        val width = if (size.isAdaptive && adViewType != 2) ViewGroup.LayoutParams.MATCH_PARENT else pixels.x
        return FrameLayout.LayoutParams(width, pixels.y, Gravity.CENTER)
    }

    /**
     * Gives an ad view without layout params centered wrap-content ones.
     */
    fun setIfNeeded(view: View) {
        // Existing params are kept, so only a view that was never given any gets these.
        if (view.layoutParams == null) {
            view.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            )
        }
    }
}
