/*
 * Drives one banner view. It loads ads through AdContentLoader using a BannerAdRequest, puts each
 * loaded ad's view into the CASBannerView and reports events to an optional AdViewListener. It
 * also owns a RefreshJob that calls loadAd again when its interval runs out. A new load first
 * retires the current ad. When content loads, the old children are replaced, and a refresh is
 * scheduled only if the view is actually visible. The interval comes from the caller, from a
 * remote value on the main adapter that overrides it, or from the global setting. After
 * destroyView, any ad that arrives late is destroyed at once.
 */
package com.velvovik.internal.content.banner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvovik.internal.ErrorText
import com.velvovik.internal.ViewUtils
import com.velvovik.internal.content.AdContentLoader
import com.velvovik.internal.content.AdErrorWithCause
import com.velvovik.internal.content.wrapper.AdListenerWrapper
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.services.FailureReport
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView

internal class BannerRenderer(
    context: Context,
    view: CASBannerView,
    casID: String,
    attrs: AttributeSet?,
    styleAttrs: Int
) : AdContentLoader(context, BannerAdRequest(AdFormat.BANNER, casID)) {

    /**
     * The job holds this renderer only weakly, so a pending post does not keep a destroyed banner
     * alive.
     */
    private val refreshJob: RefreshJob = RefreshJob(this)
    /**
     * This is set to null by destroyView. Every later view operation checks for null and skips
     * itself.
     */
    private var adView: CASBannerView? = view
    /**
     * The stored value is normalized. Anything below 5 becomes 0, which disables refresh. When a
     * remote value exists it replaces any value of 5 or more: with remote 60, setting 30 stores
     * 60; with remote 2, it stores 0. Only the initial -1 makes RefreshJob fall back to the global
     * setting.
     */
    @Volatile
    var refreshInterval = -1
        set(value) {
            val interval = when {
                value < 5 -> 0
                remoteRefreshInterval > -1 -> {
                    if (CAS.settings.debugMode)
                        Log.println(
                            Log.DEBUG, "CAS.AI",
                            "$logTag: Refresh interval locked to $remoteRefreshInterval by remote configuration"
                        )
                    if (remoteRefreshInterval < 5) 0 else remoteRefreshInterval
                }
                else -> value
            }
            field = interval
            // Only matters while an ad is displayed: a positive interval resumes counting, and 0
            // pauses the job.
            if (currentAd != null) if (refreshInterval > 0) refreshJob.scheduleRefresh(this)
            else refreshJob.cancelJob()
        }
    /**
     * Stays -1 until selectLoader receives a remote value from the main adapter.
     */
    private var remoteRefreshInterval = -1

    init {
        if (attrs != null) {
            // The attribute is read and the typed array is recycled before the size is applied. A
            // value of 0 keeps the request's default size, and any unlisted nonzero value falls
            // back to BANNER.
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CASBannerView, styleAttrs, 0)
            val bannerType = typedArray.getInt(R.styleable.CASBannerView_bannerSize, 0)
            typedArray.recycle()
            // Values of the bannerSize XML attribute
            if (bannerType != 0) setAdSize(
                when (bannerType) {
                    1 -> AdSize.getSmartBanner(context)
                    3 -> AdSize.getAdaptiveBannerInScreen(context)
                    4 -> AdSize.LEADERBOARD
                    5 -> AdSize.MEDIUM_RECTANGLE
                    else -> AdSize.BANNER
                }
            )
        }
        if (view.isInEditMode) {
            val preview = TextView(context)
            preview.setBackgroundColor(Color.rgb(0, 196, 147))
            preview.setTextColor(Color.BLACK)
            preview.text = "CAS Banner View"
            preview.gravity = Gravity.CENTER
            // In the layout editor an adaptive size is swapped for BANNER before toPixels. The
            // swap stays on the request.
            if (adSize.isAdaptive) setAdSize(AdSize.BANNER)
            val size = adSize.toPixels(context)
            view.addView(preview, size.x, size.y)
        }
    }

    val adSize: AdSize
        get() = (request as BannerAdRequest).adSize

    override val logTag: String
        get() = super.logTag + adSize

    /**
     * Does nothing once the view is destroyed. Listener exceptions are logged and not rethrown, so
     * a faulty callback cannot break the load flow.
     */
    fun notifyAdViewLoaded() {
        try {
            viewListener?.onAdViewLoaded(adView ?: return)
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: On Ad View Loaded" + ErrorText.describe(e, StringBuilder(": "))
            )
        }
    }

    var viewListener: AdViewListener? = null

    fun destroyView() {
        if (CAS.settings.debugMode) Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Destroy View")
        // Turned off first so loadAdIfNeeded cannot start a new request while the view is torn
        // down; this also cancels a scheduled retry.
        setAutoReloadEnabled(false)
        // clearCurrentAd(keepAd = false) also cancels the refresh job, so no timer outlives the
        // view.
        contextRef = null
        clearCurrentAd(keepAd = false)
        // destroyAd runs later on the main thread, when adView is gone, so the ad's children are
        // removed here.
        adView?.removeAllViews()
        adView = null
        viewListener = null
    }

    override fun destroyAd(ad: MediationAd) {
        try {
            adView?.removeAllViews()
        } catch (e: Throwable) {
            Log.println(Log.WARN, "CAS.AI", "$logTag: Remove all child: $e")
        }
        // A failure while removing children is only logged, so the base destroy still runs.
        super.destroyAd(ad)
    }

    override fun notifyImpression() {
        // Bit 32 is set once an ad view has been attached
        if ((state and 32) == 32) {
            try {
                super.notifyImpression()
                // The return inside the elvis leaves the method after super.notifyImpression has
                // already run, so the impression is counted even without a view.
                viewListener?.onAdViewPresented(adView ?: return, contentInfo)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    "$logTag: On Ad View impression" + ErrorText.describe(e, StringBuilder(": "))
                )
            }
        }
    }

    fun loadAdIfNeeded() {
        // An empty CAS id is acceptable only when a manager exists, because loadAd copies the
        // manager id into the request.
        if (autoReload && !loading && currentAd == null
            && (request.casId.isNotEmpty() || CAS.manager != null)) {
            // Only one load can start: it requires auto reload, no load in progress and no
            // displayed ad.
            requestLoad(null)
        }
    }

    fun setAdSize(value: AdSize) {
        (request as BannerAdRequest).adSize = value
    }

    override fun loadAd(format: AdFormat) {
        currentAd?.let {
            when {
                it is MediationBannerAgent -> {
                    try {
                        // The displayed agent is deactivated and its impression closed before the
                        // next load replaces it. A failure here is logged and the load continues.
                        it.setActiveAd(false)
                        it.impressionComplete()
                    } catch (e: Throwable) {
                        Log.println(
                            Log.WARN, "CAS.AI",
                            it.logTag + ": Impression complete" +
                                ErrorText.describe(e, StringBuilder(": "))
                        )
                    }
                }
                it is MediationSingleAd -> {
                    // A single ad is not reused. Its clearing and reload are posted to the main
                    // thread, and the current call stops.
                    CASHandler.main { retryLoad(this) }
                    return
                }
            }
        }
        // A request without a CAS id borrows the manager's id. With no manager it stays empty.
        if (request.casId.isEmpty()) {
            val manager = CAS.manager
            if (manager != null) {
                request.casId = manager.managerID
            }
        }
        // Uses request.format rather than the parameter, because setAdSize may have changed the
        // request's format since the call was made.
        super.loadAd(request.format)
    }

    override fun onContentFailed(error: AdError) {
        // On error code 1 the displayed ad is dropped, so the failure reaches the listener below.
        if (error.code == 1) clearCurrentAd(false)
        if (currentAd == null) notifyAdViewFailed(error)
        else {
            // While an old ad stays on screen the failure is hidden: the refresh count restarts
            // from zero and the listener hears "loaded" again.
            refreshJob.elapsedSeconds = 0
            notifyAdViewLoaded()
        }
    }

    override fun onContentLoaded(ad: MediationAd) {
        val adView = adView ?: run {
            try {
                ad.destroy()
            } catch (e: Throwable) {
                // For sourceId 32 the ad's own sourceName is logged instead of a network display
                // name.
                val network = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
                Log.println(
                    Log.WARN, "CAS.AI",
                    "$logTag > $network: On Destroy" + ErrorText.describe(e, StringBuilder(": "))
                )
            }
            clearCurrentAd(keepAd = false)
            return
        }
        // A fresh ad starts its refresh count at zero, so scheduleRefresh below passes its
        // interval >= elapsed check.
        refreshJob.elapsedSeconds = 0

        try {
            ad as MediationBannerAd
            val ctrl = AdListenerWrapper(this)
            ad.listener = ctrl
            val view = ad.createView(request as BannerAdRequest, ctrl)
            ViewUtils.setIfNeeded(view)

            try {
                adView.removeAllViews()
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "$logTag: Remove all child: " + Log.getStackTraceString(e))
            }

            adView.addView(view)
            view.visibility = View.VISIBLE

            notifyAdViewLoaded()
            // The state bit must be set before the check below, because notifyImpression ignores
            // calls until bit 32 is present.
            addState(32)
            if ((state and 2) == 2) {
                notifyImpression()
            }
            onAdShowed(ad)

            // Refresh runs only while the banner and its parent are actually on screen. A hidden
            // banner keeps its ad with no timer.
            if (adView.parent != null && adView.visibility == View.VISIBLE
                    && adView.windowVisibility == View.VISIBLE) {
                val parent = adView.parent
                if (parent !is ViewGroup || parent.isShown) {
                    refreshJob.scheduleRefresh(this)
                    loadAdIfNeeded()
                }
            }
        } catch (e: IllegalStateException) {
            // An IllegalStateException from creating or attaching the view is treated as an
            // expired ad.
            onAdExpired(ad)
        } catch (e: Throwable) {
            // Any other rendering failure is reported, and the ad is dropped and reloaded at once.
            FailureReport(16, request.format, request.casId,
                AdErrorWithCause("Render banner ad", e), AdNetwork.getDisplayName(ad.sourceId), null)
            clearCurrentAd(false)
            requestLoad(null)
        }
    }

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        val remoteInterval = mainAdapter.bannerRefreshInterval
        // The remote value is stored before the setter runs, so the setter's remote branch applies
        // it. For example, remote 45 gives 45. A remote value of -1 leaves the caller's interval
        // unchanged.
        remoteRefreshInterval = remoteInterval
        if (remoteInterval > -1) refreshInterval = remoteInterval
    }

    override fun clearCurrentAd(keepAd: Boolean) {
        // With keepAd true nothing is cleared here and the base class is not called. Otherwise
        // refresh stops before the ad is released.
        if (keepAd) return
        refreshJob.cancelJob()
        super.clearCurrentAd(false)
    }

    override fun onAdClicked(ad: MediationAd) {
        viewListener?.onAdViewClicked(adView ?: return)
    }

    override fun handleAdFailedToShow(ad: MediationAd, error: AdError) {
        if (CAS.settings.debugMode) {
            val network = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag > $network: Failed: $error")
        }
        clearCurrentAd(keepAd = false)
        notifyAdViewFailed(error)
        // After a show failure the slot is emptied, the listener is told, and a new load starts if
        // auto reload allows it.
        loadAdIfNeeded()
    }

    fun notifyAdViewFailed(e: AdError) {
        try {
            viewListener?.onAdViewFailed(adView ?: return, e)
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: Ad View Failed" + ErrorText.describe(e, StringBuilder(": "))
            )
        }
    }

    companion object {
        /**
         * Lives in the companion so the main-thread post in loadAd can run it later. It clears the
         * ad before postLoad, so the new load does not find the old single ad again.
         */
        fun retryLoad(renderer: BannerRenderer) {
            renderer.apply {
                clearCurrentAd(false)
                postLoad()
            }
        }
    }
}
