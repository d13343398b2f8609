package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Holds the AdChoices content of a native ad, placed in its parent by [gravity].
 */
class CASChoicesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The layout gravity in a FrameLayout parent.
     */
    var gravity: Int = Gravity.TOP or Gravity.END
        set(value) {
            field = value
            (layoutParams as? FrameLayout.LayoutParams)?.let {
                if (it.gravity != value) {
                    it.gravity = value
                    layoutParams = it
                }
            }
        }

    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        if (params is FrameLayout.LayoutParams) params.gravity = gravity
        super.setLayoutParams(params)
    }
}
