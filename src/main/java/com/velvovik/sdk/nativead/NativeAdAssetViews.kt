/*
 * Names the app's view for each native asset, any of which may be null; clickableViews collects
 * the set ones afresh on each read and leaves out adChoicesView, so the AdChoices frame is never
 * in that list.
 */
package com.velvovik.sdk.nativead

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * The app's views that show the assets of a native ad.
 */
interface NativeAdAssetViews {
    var headlineView: TextView?
    var bodyView: TextView?
    var callToActionView: TextView?
    var advertiserView: TextView?
    var storeView: TextView?
    var priceView: TextView?
    var adLabelView: TextView?
    var reviewCountView: TextView?
    var iconView: ImageView?
    var mediaView: CASMediaView?
    var adChoicesView: CASChoicesView?
    var starRatingView: View?

    /**
     * The asset views that are set.
     */
    val clickableViews: List<View>
        get() = listOfNotNull(
            headlineView, bodyView, callToActionView, advertiserView, storeView, priceView,
            adLabelView, reviewCountView, iconView, mediaView, starRatingView
        )
}
