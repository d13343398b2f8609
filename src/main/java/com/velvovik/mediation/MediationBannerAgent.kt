/*
 * Puts banner ad, loader and log tag in one object, adding calls to set it active and to complete
 * its impression.
 */
package com.velvovik.mediation

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd

/**
 * An obsolete banner that loads and shows itself and stays in place between refreshes.
 */
interface MediationBannerAgent : MediationBannerAd, MediationAdLoader, DebugUnit {
    fun setActiveAd(active: Boolean)
    fun impressionComplete()
}
