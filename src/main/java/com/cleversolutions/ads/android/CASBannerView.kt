/*
 * Wraps a BannerRenderer in a FrameLayout. Every property and call is passed to the renderer,
 * which owns the size, listener, refresh and auto load state. Loading starts on loadAd, or when
 * the view attaches to a window if the renderer finds a load is needed.
 */
package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.velvovik.internal.content.banner.BannerRenderer

/**
 * A banner ad view. In XML the `bannerSize` attribute picks the size and the banner loads with
 * the CAS id of [CAS.manager]; in code a CAS id may be given.
 */
class CASBannerView private constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    casId: String
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The CAS id is read from CAS.manager once, at construction, so the SDK must be started before
     * the layout holding this view is inflated.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        this(context, attrs, defStyleAttr, CAS.manager?.managerID ?: "")

    constructor(context: Context, casId: String) : this(context, null, 0, casId)

    /**
     * Receives the same attrs and style, which is how the XML bannerSize reaches the renderer.
     */
    internal val renderer = BannerRenderer(context, this, casId, attrs, defStyleAttr)

    /**
     * The banner size in dp. A new size applies to the next load.
     */
    var size: AdSize
        get() = renderer.adSize
        set(value) = renderer.setAdSize(value)

    var adListener: AdViewListener?
        get() = renderer.viewListener
        set(value) {
            renderer.viewListener = value
        }

    /**
     * Seconds between refreshes; below 5 turns refresh off. A remote interval overrides it.
     */
    var refreshInterval: Int
        get() = renderer.refreshInterval
        set(value) {
            renderer.refreshInterval = value
        }

    /**
     * Loads on attach and again after a failure or expiry while on.
     */
    var isAutoloadEnabled: Boolean
        get() = renderer.autoReload
        set(value) = renderer.setAutoReloadEnabled(value)

    val isAdReady: Boolean
        get() = renderer.hasValidAd()

    fun loadAd() {
        renderer.requestLoad(context)
    }

    /**
     * Removes the ad, stops refresh and auto load, and drops the listener.
     */
    fun destroy() {
        renderer.destroyView()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attaching is the trigger for the automatic load, and the renderer decides whether one is
        // needed.
        renderer.loadAdIfNeeded()
    }
}
