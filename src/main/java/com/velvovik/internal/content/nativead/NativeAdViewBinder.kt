/*
 * Binds one mediation native ad's content into a host view group and reports the result to the
 * content's listener. bindNativeAd returns early on expired content. Otherwise it clears old click
 * listeners and makes sure the native box is a child of the host. It then fills each asset view,
 * with the text views going through bindText. Next it calls onRenderedInView, and it calls
 * onAdShowed only if that returns normally. Some asset visibility also depends on the renderer's
 * ad size when the asset views are a CASNativeView.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.velvovik.internal.content.AdErrorWithCause
import com.velvovik.internal.AdLogger
import com.velvovik.internal.ErrorText
import com.velvovik.internal.detach
import com.velvovik.internal.loadImage
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASChoicesView
import com.velvovik.sdk.nativead.CASMediaView
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.velvovik.sdk.nativead.NativeAdStarRating
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork

/**
 * Any existing click listener is removed before the text is set. Null or empty text makes the view
 * GONE and any other text makes it VISIBLE, so reused views never keep a stale blank slot.
 */
fun bindText(view: TextView, text: String?) {
    if (view.hasOnClickListeners()) view.setOnClickListener(null)
    view.text = text
    view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}

/**
 * Outside edit mode this adds nothing. In edit mode it adds a full-size placeholder child each
 * time it is called.
 */
fun CASMediaView.addEditModePlaceholder(context: Context) {
    // Placeholder shown in the layout editor preview
    if (isInEditMode) {
        val placeholder = TextView(context)
        placeholder.setBackgroundColor(Color.rgb(0, 196, 147))
        placeholder.setTextColor(Color.BLACK)
        placeholder.text = "CAS Media View"
        placeholder.gravity = Gravity.CENTER
        addView(placeholder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}

/**
 * Expired content is handed to expiresCallback and nothing is bound, cleared or reported to the
 * listener.
 */
fun MediationNativeAdContent.bindNativeAd(view: ViewGroup, nativeBox: ViewGroup, assetViews: NativeAdAssetViews) {
    if (isExpired) {
        expiresCallback?.onAdExpired(this)
        return
    }

    // Listeners on the host and on every clickable asset view are removed before the new content
    // is bound.
    if (view.hasOnClickListeners()) view.setOnClickListener(null)
    for (child in assetViews.clickableViews) {
        if (child.hasOnClickListeners()) child.setOnClickListener(null)
    }

    // The host is rebuilt only when nativeBox is not already its direct child. The host is
    // emptied, and the box is detached from any old parent before being added, so repeated binds
    // into the same host leave the hierarchy alone.
    if (nativeBox.parent != view) {
        // Container changed
        view.removeAllViewsInLayout()

        // Add Native Ad container to the view
        nativeBox.detach()
        view.addView(nativeBox)
    }

    // Headline
    assetViews.headlineView?.let { bindText(it, headline) }

    // Body
    assetViews.bodyView?.let { bindText(it, body) }

    // Call To Action
    assetViews.callToActionView?.let { bindText(it, callToAction) }

    // Advertiser
    assetViews.advertiserView?.let { bindText(it, advertiser) }

    // Store and Price
    assetViews.storeView?.let { bindText(it, store) }
    assetViews.priceView?.let { bindText(it, price) }

    // AdLabel
    assetViews.adLabelView?.let { bindText(it, adLabel) }

    // Icon
    assetViews.iconView?.let { iconView ->
        val drawable = icon
        val uri = iconUri
        // A description already set on the icon view is kept.
        if (iconView.contentDescription == null) {
            iconView.contentDescription = "Ads icon"
        }
        // A pending image request for this view is cancelled only on the main thread. A failure is
        // logged and binding continues.
        try {
            if (CASHandler.isMainThread()) {
                AppServices.imageLoader.cancelRequest(iconView)
            }
        } catch (e: Throwable) {
            AdLogger.log("Service: Failed to cancel load image", ErrorText.describe(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
        }
        // A ready drawable takes priority over the URI. Without one, the view is cleared first and
        // then either hidden (null or Uri.EMPTY) or shown while the image loads from the URI.
        if (drawable != null) {
            iconView.setImageDrawable(drawable)
            iconView.visibility = View.VISIBLE
        } else {
            iconView.setImageDrawable(null)
            if (uri == null || uri == Uri.EMPTY) {
                iconView.visibility = View.GONE
            } else {
                iconView.visibility = View.VISIBLE
                loadImage(uri, iconView)
            }
        }
    }

    // Ad Choices
    val adChoices = assetViews.adChoicesView ?: CASChoicesView(view.context).also { choicesBox ->
        assetViews.adChoicesView = choicesBox
        // A CASChoicesView created here is stored back into assetViews and added to nativeBox, so
        // later binds reuse it instead of adding another.
        nativeBox.addView(choicesBox)
    }
    // The placement is read only when the listener is a NativeAdHandler. Otherwise it is null and
    // falls to the top-right case.
    val placement = (this.listener as? NativeAdHandler)?.let {
        (it.request as NativeAdRequest).adChoicesPlacement
    }
    // Placement 3: bottom left, 2: bottom right, 0: top left, other: top right
    adChoices.gravity = when (placement) {
        3 -> Gravity.BOTTOM or Gravity.LEFT
        2 -> Gravity.BOTTOM or Gravity.RIGHT
        0 -> Gravity.TOP or Gravity.LEFT
        else -> Gravity.TOP or Gravity.RIGHT
    }
    // Old choices content is removed on every bind. If createAdChoicesContentView returns null,
    // the container stays empty and its visibility is not changed here.
    adChoices.removeAllViews()
    createAdChoicesContentView(adChoices.context)?.let {
        it.detach()
        adChoices.addView(it)
        adChoices.visibility = View.VISIBLE
    }

    // Media
    assetViews.mediaView?.let media@{ mediaView ->
        mediaView.removeAllViews()
        val mediaContent = createMediaContentView(mediaView.context)
        if (mediaContent == null) {
            mediaView.visibility = View.GONE
        } else {
            if (assetViews is CASNativeView) {
                // This check runs only for a CASNativeView with a known ad size. Example: if
                // mediaContentHeightRequired were 120, a size 100 high hides the media view and
                // return@media skips the rest of this block. A size 400 high keeps the media and
                // sets its width to MATCH_PARENT for CENTER_CROP or WRAP_CONTENT otherwise.
                assetViews.renderer.adSize?.let { bounds ->
                    if (bounds.height < mediaContentHeightRequired) {
                        mediaView.visibility = View.GONE
                        return@media
                    }
                    if (bounds.height > 300) {
                        mediaView.layoutParams?.let { params ->
                            params.width = if (mediaView.imageScaleType == ImageView.ScaleType.CENTER_CROP) {
                                ViewGroup.LayoutParams.MATCH_PARENT
                            } else {
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            }
                            mediaView.layoutParams = params
                        }
                    }
                }
            }
            // The content is detached from any earlier parent before being added. It fills the
            // media view, which takes its aspect ratio from the content and passes its scale type
            // only to ImageView content.
            mediaContent.detach()
            mediaView.setAspectRatio(mediaContentAspectRatio)
            if (mediaContent is ImageView) {
                mediaContent.scaleType = mediaView.imageScaleType
            }
            mediaView.addView(mediaContent, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            mediaView.visibility = View.VISIBLE
        }
    }

    // This is evaluated after the media block, so it reflects the visibility set in this bind.
    fun hasMediaView(): Boolean {
        return assetViews.mediaView?.visibility == View.VISIBLE
    }

    // Rating
    var starRating = this.starRating
    // A local copy is cleared so the content's own rating is untouched. Example: a 200x400 size
    // with a store, visible media and a rating hides the rating view. A 260-high size keeps it.
    // Sizes under 50 high also show the body divider only when there is body text.
    if (assetViews is CASNativeView) {
        assetViews.renderer.adSize?.let { bounds ->
            if (starRating != null && bounds.run { height < 250 && width < 450 }
                    && (advertiser != null || store != null)
                    && hasMediaView()) {
                starRating = null
            }
            if (bounds.height < 50) {
                view.findViewById<View>(R.id.cas_native_body_divider)?.visibility =
                    if (body.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }
    }
    // A null rating hides the view. A non-null rating shows it and is passed only to
    // NativeAdStarRating or RatingBar; other view types are shown without a value.
    assetViews.starRatingView?.let { starRatingView ->
        if (starRating == null) {
            starRatingView.visibility = View.GONE
        } else {
            starRatingView.visibility = View.VISIBLE
            when (starRatingView) {
                is NativeAdStarRating -> starRatingView.setRating(starRating)
                is RatingBar -> starRatingView.rating = starRating.toFloat()
            }
        }
    }

    // ReviewCount
    assetViews.reviewCountView?.let { bindText(it, reviewCount) }

    val listener = this.listener
    // Without a listener, only an error with the current stack trace is logged, and the render
    // hook and shown callback are both skipped.
    if (listener == null) {
        val stackTrace = ": " + Log.getStackTraceString(Exception())
        Log.println(
            Log.ERROR, "CAS.AI",
            "Service > " + (if (sourceId == 32) sourceName else AdNetwork.getDisplayName(sourceId)) +
                ": Track Native Ad View skipped with not set Callback" + stackTrace
        )
        return
    }
    // UnsupportedOperationException means destroyed content. IllegalStateException is treated as
    // expiry. A failed render is not reported as shown.
    try {
        onRenderedInView(view, nativeBox, assetViews, listener)
    } catch (e: UnsupportedOperationException) {
        listener.onAdFailedToShow(
            this, AdError(AdError.INTERNAL_ERROR, "The ad may have already been destroyed")
        )
        return
    } catch (e: IllegalStateException) {
        expiresCallback?.onAdExpired(this)
        return
    } catch (e: Throwable) {
        listener.onAdFailedToShow(
            this, AdErrorWithCause("The Native ad render failed", e)
        )
        return
    }

    (nativeBox.parent as? ViewGroup)?.let { boxParent ->
        if (boxParent == view) return@let
        // When the render hook leaves nativeBox under a parent other than the host, that parent's
        // background is made transparent. If the parent is the host, nothing changes.
        boxParent.setBackgroundColor(Color.TRANSPARENT)
    } ?: run {
        // Attach nativeBox to the first child group of the view when present
        (view.getChildAt(0) as? ViewGroup)?.let { wrapper ->
            wrapper.addView(nativeBox)
        } ?: run {
            // Reached only when nativeBox has no ViewGroup parent after rendering. It is re-added
            // to the host's first child group, or to the host itself.
            view.addView(nativeBox)
        }
    }

    // Reported last, after all layout changes.
    listener.onAdShowed(this)
}
