/*
 * Hosts a native ad through its renderer: construction adds the renderer's views to this frame,
 * inflation moves the app's XML children into the renderer's container, and ad binding, template
 * size and window attachment are passed on to it.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.content.nativead.NativeAdViewHolder

/**
 * A view that shows a native ad. Either the app's own layout placed inside it (with the asset
 * views set on it), or a template laid out from an ad size with [setAdTemplateSize].
 */
class CASNativeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), NativeAdAssetViews {

    /**
     * Created before init runs, so it exists when addToView is called.
     */
    internal val renderer = NativeAdViewHolder(context)

    override var headlineView: TextView? = null
    override var bodyView: TextView? = null
    override var callToActionView: TextView? = null
    override var advertiserView: TextView? = null
    override var storeView: TextView? = null
    override var priceView: TextView? = null
    override var adLabelView: TextView? = null
    override var reviewCountView: TextView? = null
    override var iconView: ImageView? = null
    override var mediaView: CASMediaView? = null
    override var adChoicesView: CASChoicesView? = null
    override var starRatingView: View? = null

    init {
        renderer.addToView(this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The app's layout from XML goes inside the native ad box.
        val children = (0 until childCount).map { getChildAt(it) }.filter { it !== renderer.container }
        // The children were listed before any removal because removing while indexing would skip
        // some; the renderer's container stays in place.
        for (child in children) {
            // Each child keeps the layout params it was inflated with, read before removal.
            val params = child.layoutParams
            removeView(child)
            renderer.container.addView(child, params)
        }
    }

    /**
     * Lays this view out from the template for the size: small native (height below 50 dp),
     * banner, large banner or MREC (height from 200 dp).
     */
    fun setAdTemplateSize(size: AdSize) {
        // All template work is in the renderer; this view only passes itself and the size.
        renderer.applyAdSize(this, size)
    }

    /**
     * Shows the ad once this view is attached to a window. Null drops an ad that waits for it.
     */
    fun setNativeAd(ad: NativeAdContent?) {
        if (ad != null) renderer.bindAd(this, ad)
        else renderer.pendingAd = null
    }

    override fun onAttachedToWindow() {
        // super runs first so the view is attached when the renderer takes over.
        super.onAttachedToWindow()
        renderer.attachToWindow(this)
    }
}
