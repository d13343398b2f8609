/*
 * Describes a banner size in dp together with a mode flag. Factories derive standard, adaptive and
 * inline sizes from screen metrics or given numbers, and toPixels converts a size for layout.
 */
package com.cleversolutions.ads

import android.content.Context
import android.graphics.Point

/**
 * A banner ad size in dp. Adaptive sizes fill the available width; inline sizes may be taller
 * than the standard ones.
 */
class AdSize private constructor(
    val width: Int,
    val height: Int,
    private val mode: Int
) {
    val isAdaptive: Boolean
        get() = mode == MODE_ADAPTIVE

    val isInline: Boolean
        get() = mode == MODE_INLINE

    /**
     * The largest standard size that fits in this one (MREC, then LEADERBOARD, then BANNER), or
     * this size when none fits.
     */
    fun findClosestSize(): AdSize = listOf(MEDIUM_RECTANGLE, LEADERBOARD, BANNER)
        .firstOrNull { it.width <= width && it.height <= height } ?: this

    fun toPixels(context: Context): Point {
        val density = context.resources.displayMetrics.density
        // Rounds to the nearest pixel: 320x50 at density 2.75 gives 880x138, since 137.5 + 0.5
        // truncates to 138.
        return Point((width * density + 0.5f).toInt(), (height * density + 0.5f).toInt())
    }

    /**
     * Mode takes part in equality, so an adaptive 320x50 is not equal to BANNER. hashCode uses the
     * same three fields.
     */
    override fun equals(other: Any?): Boolean =
        other is AdSize && other.width == width && other.height == height && other.mode == mode

    override fun hashCode(): Int = (width * 31 + height) * 31 + mode

    override fun toString(): String = "(${width}x${height})"

    companion object {
        private const val MODE_STANDARD = 0
        private const val MODE_ADAPTIVE = 1
        private const val MODE_INLINE = 2

        @JvmField
        val BANNER = AdSize(320, 50, MODE_STANDARD)

        @JvmField
        val LEADERBOARD = AdSize(728, 90, MODE_STANDARD)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250, MODE_STANDARD)

        /**
         * LEADERBOARD on screens at least 728 dp wide, otherwise BANNER.
         */
        @JvmStatic
        fun getSmartBanner(context: Context): AdSize {
            val metrics = context.resources.displayMetrics
            // For example, 1440 px at density 3.5 is about 411 dp, which is below 728, so the
            // result is BANNER.
            return if (metrics.widthPixels / metrics.density >= LEADERBOARD.width) LEADERBOARD else BANNER
        }

        /**
         * An adaptive banner as wide as the screen, with the height that width gets: 50 dp up to
         * 400 dp, 90 dp from 728 dp, and width / 8 in between.
         */
        @JvmStatic
        fun getAdaptiveBannerInScreen(context: Context): AdSize {
            val metrics = context.resources.displayMetrics
            // The dp width is truncated. For example, 1080 px at density 2.625 gives 411 dp, which
            // falls between 400 and 728, so the height is 411 / 8 = 51 dp.
            val width = (metrics.widthPixels / metrics.density).toInt()
            val height = when {
                width >= LEADERBOARD.width -> 90
                width <= 400 -> 50
                else -> width / 8
            }
            // The adaptive mode is what makes ViewUtils.bannerLayout stretch the view to the
            // parent's width.
            return AdSize(width, height, MODE_ADAPTIVE)
        }

        /**
         * An inline banner of the given width and maximum height.
         */
        @JvmStatic
        fun getInlineBanner(width: Int, maxHeight: Int): AdSize = AdSize(width, maxHeight, MODE_INLINE)
    }
}
