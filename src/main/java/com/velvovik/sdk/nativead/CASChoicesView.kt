/*
 * Frames a network's AdChoices content and keeps its corner at gravity: the property is copied
 * into any FrameLayout params it gets.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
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
            // Stored first so the reassignment below, through setLayoutParams, copies the new
            // value; reassigning the params also requests a new layout.
            field = value
            (layoutParams as? FrameLayout.LayoutParams)?.let {
                if (it.gravity != value) {
                    it.gravity = value
                    layoutParams = it
                }
            }
        }

    init {
        // Created in code, it wraps its content in the corner that gravity names
        layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        // Overrides any layout_gravity the params carry, including from XML; other params types
        // pass through unchanged.
        if (params is FrameLayout.LayoutParams) params.gravity = gravity
        super.setLayoutParams(params)
    }
}
