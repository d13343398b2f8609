/*
 * Hosts a native ad layout in a FrameLayout container placed inside a CASNativeView. bindAd binds
 * at once when the view is attached to a window, otherwise it keeps the ad in pendingAd for
 * attachToWindow to bind. applyAdSize sizes both the container and the outer view in pixels, and
 * only when the size differs from the last one applied does it inflate a layout and wire its
 * children into the view's asset fields. The asset lookups search the outer view, so they reach
 * the inflated children once addToView has placed the container inside it.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.cleversolutions.ads.AdSize

internal class NativeAdViewHolder(context: Context) : DebugUnit {

    override val logTag: String
        get() = "Native Ad View"

    @JvmField
    val container = FrameLayout(context)

    /**
     * Ad waiting for the view to attach; cleared whenever a bind runs on an attached view.
     */
    @JvmField
    var pendingAd: NativeAdContent? = null
    /**
     * Last size for which a layout was inflated; an equal size later only resizes without
     * rebuilding.
     */
    @JvmField
    var adSize: AdSize? = null

    companion object {
        fun selectView(view: CASNativeView) {
            view.isSelected = true
        }
    }

    fun addToView(view: CASNativeView) {
        view.addView(container)
    }

    fun attachToWindow(view: CASNativeView) {
        // Retries the stored ad, and bindAd keeps it pending if the view is still detached.
        pendingAd?.also {
            bindAd(view, it)
        }

        // Marks the view selected after the delay of 2000 given to CASHandler.main.
        CASHandler.main(2000) {
            selectView(view)
        }

        if (!view.isHardwareAccelerated) {
            Log.println(
                Log.WARN, "CAS.AI",
                "Native Ad View: Attached to non-hardware accelerated window: "
                        + "some native ad views require hardware accelerated Activities to render properly."
            )
        }
    }

    fun bindAd(view: CASNativeView, ad: NativeAdContent) {
        if (view.isAttachedToWindow) {
            pendingAd = null
            // Only MediationNativeAdContent can bind; any other ad is dropped, since pendingAd is
            // already cleared.
            if (ad is MediationNativeAdContent) {
                ad.bindNativeAd(view, container, view)
            }
        } else {
            pendingAd = ad
        }
    }

    fun applyAdSize(view: CASNativeView, adSize: AdSize) {
        val metrics = view.context.resources.displayMetrics
        // Converts dp to px with rounding: 320 x 50 at density 2.75 gives 880 x 138.
        val width = (adSize.width * metrics.density + 0.5f).toInt()
        val height = (adSize.height * metrics.density + 0.5f).toInt()
        val params = FrameLayout.LayoutParams(width, height)
        this.container.layoutParams = params

        // The outer view takes the same pixel size, with new params when it has none.
        val mainParams = view.layoutParams ?: FrameLayout.LayoutParams(0, 0)
        mainParams.width = params.width
        mainParams.height = params.height
        view.layoutParams = mainParams

        if (adSize != this.adSize) {
            // Height picks the mode: under 50 is 3, 50 to 89 stays 0, 90 to 199 is 1 and 200 or
            // more is 2; for example height 250 gives 2.
            var sizeMode = 0
            // DisplayType:
            // 0 = Banner
            // 1 = Large Banner
            // 2 = MREC
            // 3 = Small Native

            if (adSize.height < 50) {
                sizeMode = 3
            } else if (adSize.height >= 90) {
                sizeMode = if (adSize.height < 200) 1 else 2
            }
            // Modes 0 and 1 share the banner layout and differ only in text sizes below.
            val layoutRes = when (sizeMode) {
                2 -> R.layout.cas_native_ad_mrec_view
                3 -> R.layout.cas_native_ad_small_view
                else -> R.layout.cas_native_ad_banner_view
            }
            // Old children are removed so only one inflated layout sits in the container.
            container.removeAllViews()
            LayoutInflater.from(view.context).inflate(layoutRes, container, true)

            view.setBackgroundColor(Color.WHITE)

            view.adChoicesView = view.findViewById(R.id.cas_native_ad_choices)
            view.headlineView = view.findViewById(R.id.cas_native_headline)
            view.bodyView = view.findViewById(R.id.cas_native_body)
            view.callToActionView = view.findViewById(R.id.cas_native_cta)
            view.callToActionView?.backgroundTintList = null
            view.priceView = view.findViewById(R.id.cas_native_price)
            view.adLabelView = view.findViewById(R.id.cas_native_ad_badge)
            view.advertiserView = view.findViewById(R.id.cas_native_advertiser)
            view.storeView = view.findViewById(R.id.cas_native_store)
            view.iconView = view.findViewById(R.id.cas_native_icon)
            view.mediaView = view.findViewById(R.id.cas_native_media_content)
            view.starRatingView = view.findViewById(R.id.cas_native_rating)
            view.reviewCountView = view.findViewById(R.id.cas_native_reviews)


            // Customize MediaView and Icon sizes
            if (sizeMode != 2) {
                // Outside MREC the icon is as wide as the container is tall, so a 138 px high ad
                // gets a 138 px wide icon.
                view.iconView?.apply {
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    val params = layoutParams
                    params.width = container.layoutParams.height
                    layoutParams = params
                }
                view.mediaView?.imageScaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                view.mediaView?.imageScaleType = ImageView.ScaleType.CENTER_INSIDE
            }

            // Text stays at 9 sp except in mode 1, where the headline gets 20 and price, body and
            // call to action get 17, with the call to action capped at 160 dp wide.
            var textSize = 9f
            if (sizeMode == 1) {
                textSize = 20f
                view.headlineView?.textSize = textSize
                textSize = 17f
                view.priceView?.textSize = textSize
                view.bodyView?.textSize = textSize
                view.callToActionView?.apply {
                    this.textSize = textSize
                    val metrics = view.context.resources.displayMetrics
                    this.maxWidth = (160 * metrics.density + 0.5f).toInt()
                }
            }
            // These labels get 17 in mode 1 and 9 in every other mode.
            view.adLabelView?.textSize = textSize
            view.advertiserView?.textSize = textSize
            view.storeView?.textSize = textSize
            view.reviewCountView?.textSize = textSize
            // Stored only after a rebuild, so an equal size skips inflation next time.
            this.adSize = adSize
        }
    }
}
