/*
 * Frames a native ad's media and, once given a positive aspect ratio, measures its height from its
 * width; otherwise it measures as a plain FrameLayout.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.velvovik.internal.content.nativead.addEditModePlaceholder
import kotlin.math.min

/**
 * Holds the media content (image or video) of a native ad.
 */
class CASMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The scale type given to image content.
     */
    var imageScaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP

    /**
     * 0 turns the ratio off.
     */
    private var aspectRatio = 0f

    init {
        addEditModePlaceholder(context)
    }

    /**
     * Width / height of the content. With a ratio above 0 and a height that is not fixed, the
     * height follows the width.
     */
    fun setAspectRatio(ratio: Float) {
        // Skipping an equal ratio avoids a needless layout pass.
        if (aspectRatio != ratio) {
            aspectRatio = ratio
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // An exact height from the parent wins, and an unspecified width gives no size to derive
        // from.
        if (aspectRatio > 0f && heightMode != MeasureSpec.EXACTLY
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // Example: 360 px wide at 16:9 gives 360 / 1.778 + 0.5 = 203 px, cut to the limit
            // under AT_MOST, e.g. 150.
            var height = (width / aspectRatio + 0.5f).toInt()
            if (heightMode == MeasureSpec.AT_MOST) height = min(height, MeasureSpec.getSize(heightMeasureSpec))
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
