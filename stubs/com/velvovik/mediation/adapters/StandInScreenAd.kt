// Stand-in for the real ad network's full-screen ads: its ad services are not rebuilt; this is a plain local dialog.
package com.velvovik.mediation.adapters

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler

/**
 * An interstitial, rewarded or app open ad shown as a full-screen dialog on the listener's
 * activity: a title, a "Learn more" button that reports a click and a "Close" button that
 * dismisses it. Showing reports showed and impression (and, when rewarded, the reward); the
 * dialog's dismissal reports dismissed.
 */
class StandInScreenAd(request: MediationAdUnitRequest) : MediationAdBase(), MediationScreenAd {

    val format: AdFormat = request.format

    val title: String = when (format) {
        AdFormat.REWARDED -> "Test Rewarded"
        AdFormat.APP_OPEN -> "Test App Open"
        else -> "Test Interstitial"
    }

    /**
     * Ids of the two buttons in [dialog]; the buttons also carry the tags "click" and "close".
     */
    val clickButtonId: Int = View.generateViewId()
    val closeButtonId: Int = View.generateViewId()

    /**
     * The dialog of the last show, kept after it is dismissed.
     */
    @Volatile
    var dialog: Dialog? = null
        private set

    init {
        initStandInAd(this, request)
    }

    override fun showScreen(listener: MediationAdListener) {
        val activity = listener.requireUIContext(this)
        if (activity == null) {
            listener.onAdFailedToShow(this, AdError(AdError.INTERNAL_ERROR, "Activity not found"))
            return
        }
        if (CASHandler.isMainThread()) show(activity, listener)
        else CASHandler.main { show(activity, listener) }
    }

    private fun show(activity: Activity, listener: MediationAdListener) {
        val ad = this
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38))

        val titleView = TextView(activity)
        titleView.text = title
        titleView.textSize = 24f
        titleView.setTextColor(Color.WHITE)
        titleView.gravity = Gravity.CENTER
        layout.addView(titleView)

        val clickButton = Button(activity)
        clickButton.id = clickButtonId
        clickButton.tag = "click"
        clickButton.text = "Learn more"
        clickButton.setOnClickListener { listener.onAdClicked(ad) }
        layout.addView(clickButton)

        val closeButton = Button(activity)
        closeButton.id = closeButtonId
        closeButton.tag = "close"
        closeButton.text = "Close"
        closeButton.setOnClickListener { dialog.dismiss() }
        layout.addView(closeButton)

        dialog.setContentView(
            layout,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        var dismissReported = false
        dialog.setOnDismissListener {
            if (!dismissReported) {
                dismissReported = true
                listener.onAdDismissed(ad)
            }
        }

        this.dialog = dialog
        lastDialog = dialog
        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        listener.onAdShowed(ad)
        listener.onAdImpression(ad)
        if (format == AdFormat.REWARDED) listener.onUserEarnedReward(ad)
    }

    override fun destroy() {
        dialog?.let { if (it.isShowing) it.dismiss() }
        super.destroy()
    }

    companion object {
        /**
         * The dialog of the last screen ad shown by any instance.
         */
        @JvmStatic
        @Volatile
        var lastDialog: Dialog? = null
            private set
    }
}
