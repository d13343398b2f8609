// Stand-in for the real ad network's native ads: its ad services are not rebuilt; these are plain local assets.
package com.velvovik.mediation.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.nativead.NativeAdAssetViews

/**
 * A native ad with fixed text assets, a solid colour icon and media. Once rendered, its clickable
 * asset views report clicks and it reports one impression.
 */
class StandInNativeAd(request: MediationAdUnitRequest) : MediationNativeAdContent() {

    private var impressionReported = false

    init {
        initStandInAd(this, request)
        headline = "Test native ad"
        body = "A stand-in native ad made from the request's unit id: ${request.unitId}"
        callToAction = "Install"
        advertiser = "Test Advertiser"
        adLabel = "Ad"
        icon = ColorDrawable(Color.rgb(0x43, 0xA0, 0x47))
        starRating = 4.5
    }

    override val mediaContentHeightRequired: Int
        get() = 120

    override val mediaContentAspectRatio: Float
        get() = 16f / 9f

    override fun createMediaContentView(context: Context): View {
        val view = ImageView(context)
        view.setImageDrawable(ColorDrawable(Color.rgb(0x1E, 0x63, 0xB5)))
        return view
    }

    override fun createAdChoicesContentView(context: Context): View {
        val view = TextView(context)
        view.text = "i"
        view.textSize = 10f
        view.gravity = Gravity.CENTER
        view.setTextColor(Color.DKGRAY)
        return view
    }

    override fun onRenderedInView(
        view: ViewGroup,
        nativeBox: ViewGroup,
        assetViews: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        val ad = this
        for (asset in assetViews.clickableViews) {
            asset.setOnClickListener { listener.onAdClicked(ad) }
        }
        if (!impressionReported) {
            impressionReported = true
            listener.onAdImpression(ad)
        }
    }
}
