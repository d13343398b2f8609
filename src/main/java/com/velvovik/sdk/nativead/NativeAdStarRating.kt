/*
 * Draws a rating as one line of five stars and fits the text to a fixed height.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Shows the star rating of a native ad as five star characters, e.g. "★★★★☆" for 4.
 */
class NativeAdStarRating @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    init {
        maxLines = 1
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
    }

    fun setRating(rating: Double) {
        // NaN is checked first because roundToInt throws on it; 3.6 rounds to 4 and 7 is capped at
        // 5.
        val filled = if (rating.isNaN()) 0 else rating.roundToInt().coerceIn(0, 5)
        text = "★".repeat(filled) + "☆".repeat(5 - filled)
        contentDescription = "Rating $rating of 5"
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A fixed height (the templates use 10 dp) sets the text size so the stars fit.
        if (h > 0 && h != oldh && (layoutParams?.height ?: 0) > 0) {
            // Posted so the size change runs after this layout pass; WRAP_CONTENT and MATCH_PARENT
            // are negative and skip it, and 30 px gives 27 px text.
            post { setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.9f) }
        }
    }
}
