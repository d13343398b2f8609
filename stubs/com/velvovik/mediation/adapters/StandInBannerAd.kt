// Stand-in for the real ad network's banner: its ad services are not rebuilt; this is a plain local view.
package com.velvovik.mediation.adapters

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest

/**
 * A banner that shows "Test Ad <size>" on a solid background, reports a click when tapped and one
 * impression once its view is attached to a window.
 */
class StandInBannerAd(request: MediationBannerAdRequest) : MediationAdBase(), MediationBannerAd {

    val text: String = "Test Ad ${request.adSize.width}x${request.adSize.height}"

    /**
     * The last view made by [createView].
     */
    var view: TextView? = null
        private set

    private var impressionReported = false

    init {
        initStandInAd(this, request)
    }

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        val ad = this
        val view = TextView(AppServices.contextProvider.context)
        view.layoutParams = request.createAdLayout()
        view.text = text
        view.gravity = Gravity.CENTER
        view.setBackgroundColor(Color.rgb(0x1E, 0x63, 0xB5))
        view.setTextColor(Color.WHITE)
        view.isClickable = true
        view.setOnClickListener { listener.onAdClicked(ad) }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (impressionReported) return
                impressionReported = true
                listener.onAdImpression(ad)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
        this.view = view
        return view
    }

    override fun destroy() {
        view?.setOnClickListener(null)
        view = null
        super.destroy()
    }
}
