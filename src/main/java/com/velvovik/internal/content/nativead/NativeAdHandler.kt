/*
 * Loads native ad content for one casId and reports each outcome to a NativeAdContentCallback,
 * building on AdContentLoader with a NATIVE NativeAdRequest. A loaded ad gets this handler as its
 * listener and expiry callback before it reaches onNativeAdLoaded, so its impressions, clicks and
 * expiry come back here. On a failed load, dispatchFailure either starts another load while
 * requestsLeft stays above zero, or passes the failure to a load queue kept on the main adapter
 * for this casId. A failed show is forwarded to the callback and then ends with the ad being
 * destroyed.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.util.Log
import com.velvovik.internal.ErrorText
import com.velvovik.internal.content.AdContentLoader
import com.velvovik.internal.content.AlternateLoadQueue
import com.velvovik.internal.content.DefaultLoadQueue
import com.velvovik.internal.content.wrapper.AdContentInfoWrapper
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

class NativeAdHandler(
    context: Context?,
    casId: String,
    contentCallback: NativeAdContentCallback
) : AdContentLoader(context, NativeAdRequest(casId)) {

    @JvmField
    val callback: NativeAdContentCallback = contentCallback

    /**
     * Remaining load attempts: a null error uses one and a non-null error zeroes it, so a value of
     * 3 with three null failures retries twice before reaching the queue.
     */
    @JvmField
    var requestsLeft = 0

    override fun onAdImpression(ad: MediationAd) {
        // Skips ads that are expired or already counted, so each ad passes at most one impression
        // to the base loader.
        if ((ad as MediationNativeAdContent).isImpressionRecorded || ad.isExpired) return
        ad.isImpressionRecorded = true
        super.onAdImpression(ad)
    }

    override fun handleAdExpired(ad: MediationAd) {
        // Expiry is reported as a show failure carrying AdError.EXPIRED.
        onAdFailedToShow(ad, AdError.EXPIRED)
    }

    /**
     * No error code permits a retry here, so repeated loads here come from requestsLeft in
     * dispatchFailure.
     */
    override fun isRetryAllowed(errorCode: Int): Boolean = false

    override fun onContentLoaded(ad: MediationAd) {
        ad as MediationNativeAdContent
        ad.listener = this
        ad.expiresCallback = this
        callback.onNativeAdLoaded(ad, contentInfo)
    }

    override fun dispatchFailure(error: AdError?) {
        currentAd = null
        // A real error ends the attempts at once, while a null error counts as one used attempt.
        if (error != null) {
            requestsLeft = 0
        } else {
            requestsLeft--
        }

        if (requestsLeft > 0) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Requests left in the queue: $requestsLeft")
            }
            requestLoad(null)
            return
        }

        // With no main adapter for this casId the failure goes no further.
        val mainAdapter = AppServices.mainAdapterFor(request.casId)
        if (mainAdapter != null) {
            // Ad view formats share slot 0, and other formats use their own value; only the NATIVE
            // slot gets an AlternateLoadQueue.
            val slot = request.format.run { if (isAdView) 0 else value }
            var queue = mainAdapter.loadQueues[slot]
            // Queues are created on first use and kept on the adapter for later loads.
            if (queue == null) {
                queue = when (slot) {
                    AdFormat.NATIVE.value -> AlternateLoadQueue()
                    else -> DefaultLoadQueue()
                }
                mainAdapter.loadQueues[slot] = queue
            }
            queue.fail(this, error)
        }
    }

    override fun onContentFailed(error: AdError) {
        callback.onNativeAdFailedToLoad(error)
    }

    override fun onAdClicked(ad: MediationAd) {
        ad as MediationNativeAdContent
        // A fresh wrapper is built for each click from the request format and the clicked ad.
        val click = AdContentInfoWrapper(request.format)
        click.setAd(ad)
        callback.onNativeAdClicked(ad, click)
    }

    override fun handleAdFailedToShow(ad: MediationAd, error: AdError) {
        if (CAS.settings.debugMode) {
            val networkId = ad.sourceId
            // Source id 32 carries its own name
            val name = if (networkId == 32) ad.sourceName
            else AdNetwork.getDisplayName(networkId)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag > $name: Show Failed: $error")
        }

        // Exceptions from the callback are logged, not rethrown, so destroy below still runs.
        runCatching {
            ad as MediationNativeAdContent
            callback.onNativeAdFailedToShow(ad, error)
        }.onFailure { error ->
            Log.println(
                Log.ERROR, "CAS.AI",
                logTag + ": On Ad Failed To Show" + ErrorText.describe(error, StringBuilder(": "))
            )
        }

        // The ad is destroyed after a failed show even when the callback threw.
        runCatching {
            ad.destroy()
        }.onFailure { error ->
            Log.println(
                Log.ERROR, "CAS.AI",
                logTag + ": On Destroy" + ErrorText.describe(error, StringBuilder(": "))
            )
        }
    }
}
