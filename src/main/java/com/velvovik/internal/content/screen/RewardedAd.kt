/*
 * Rewarded screen ad that can fall back to loading an interstitial when a rewarded load fails, and
 * that rewards the user from the network callback or on dismiss. currentFormat tracks the format
 * in progress. onContentFailed marks it 7, loadAd turns 7 into an interstitial load, and a later
 * load turns an interstitial back into a rewarded one. State bit 4, set by onUserEarnedReward,
 * keeps dismiss from rewarding again.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.ErrorText
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.screen.OnRewardEarnedListener
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

internal class RewardedAd(context: Context?, casId: String) :
    BaseScreenAd(context, casId, AdFormat.REWARDED) {

    /**
     * Cleared in clearCurrentAd.
     */
    @JvmField
    var rewardListener: OnRewardEarnedListener? = null

    /**
     * Null means the global allowInterstitialAdsWhenVideoCostAreLower setting decides. It is set
     * only from the remote rewarded_extra_fill value.
     */
    @JvmField
    var extraFillEnabled: Boolean? = null

    /**
     * Holds an AdFormat value, or 7 while an interstitial fallback is pending.
     */
    @JvmField
    var currentFormat = AdFormat.REWARDED.value

    /**
     * The reward is delivered on the main thread, unless state bit 4 marks it handled for this show.
     */
    override fun onUserEarnedReward(ad: MediationAd) {
        if (!isBitClear(4)) return
        addState(4)
        CASHandler.main {
            rewardUser()
        }
    }

    override fun dismiss() {
        // An interstitial always rewards on dismiss. Other formats reward only when remote config
        // sets always_reward_user to 1.
        if (isBitClear(4)) {
            if (currentFormat == AdFormat.INTERSTITIAL.value) {
                rewardUser()
            } else {
                val alwaysReward = request.adapter?.config
                    ?.getIntParameter("always_reward_user", 0) ?: 0
                if (alwaysReward == 1) {
                    if (CAS.settings.debugMode) {
                        Log.println(
                            Log.DEBUG, "CAS.AI",
                            "$logTag: Remote config allows rewarding the user from this ad source at all times"
                        )
                    }
                    rewardUser()
                }
            }
        }
        // Any reward is delivered before the base dismissal runs.
        super.dismiss()
    }

    /**
     * The reward listener runs before onComplete. If either throws, the error is logged and
     * dismiss still proceeds; a throwing reward listener also skips onComplete.
     */
    fun rewardUser() {
        try {
            rewardListener?.onUserEarnedReward(contentInfo)
            adCallback?.onComplete()
        } catch (e: Throwable) {
            val errorText = ErrorText.describe(e, StringBuilder(": "))
            Log.println(Log.ERROR, "CAS.AI", "$logTag: On User earned reward$errorText")
        }
    }

    /**
     * Rewarded loads get no interval wait here.
     */
    override val loadDelay: Int
        get() = 0

    override fun onContentFailed(error: AdError) {
        // For a rewarded ad with error codes up to 3, a retry is made as an interstitial (7). The
        // remote value overrides the global setting.
        if (currentFormat == AdFormat.REWARDED.value && error.code <= 3) {
            if (extraFillEnabled ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower) {
                Log.println(Log.INFO, "CAS.AI", "$logTag: Try load Interstitial Ad for Rewarded")
                // Example: a rewarded failure with code 2 and extra fill on sets 7, so the next
                // loadAd loads an interstitial. A code 5 failure, or any failure while loading the
                // interstitial, goes to the base handler.
                currentFormat = 7
                postLoad()
                return
            }
        }
        super.onContentFailed(error)
    }

    override fun loadAd(format: AdFormat) {
        // An interstitial fallback maps back to rewarded, 7 maps to interstitial, and anything
        // else keeps the requested format.
        val targetFormat = when (currentFormat) {
            AdFormat.INTERSTITIAL.value -> AdFormat.REWARDED
            7 -> AdFormat.INTERSTITIAL
            else -> format
        }
        currentFormat = targetFormat.value
        // The provider and unit id chosen for the other format are not this format's
        if (targetFormat != request.format) {
            request.unitId = ""
            request.launchInfo = null
        }
        super.loadAd(targetFormat)
    }

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        // Only a present remote value changes extraFillEnabled; an absent one keeps the previous
        // value.
        mainAdapter.config
            .getBooleanParameter("rewarded_extra_fill")
            ?.also {
                extraFillEnabled = it
                if (CAS.settings.debugMode) {
                    Log.println(
                        Log.DEBUG, "CAS.AI",
                        "$logTag: Extra fill interstitial ad enabled = $it by remote configuration"
                    )
                }
            }
    }

    override fun clearCurrentAd(keepAd: Boolean) {
        super.clearCurrentAd(keepAd)
        // The reward listener is dropped together with the current ad.
        rewardListener = null
    }

}
