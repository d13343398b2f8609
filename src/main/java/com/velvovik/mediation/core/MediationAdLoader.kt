/*
 * Splits loaders by thread: a loader implements the work variant, the UI variant or both, and each
 * call gets the request to report on.
 */
package com.velvovik.mediation.core

/**
 * Loads one ad for a request: the work part runs on a work thread, the UI part on the main one.
 * It reports through the request's `onSuccess` or `onFailure`.
 */
interface MediationAdLoader

interface MediationAdLoaderWork : MediationAdLoader {
    fun loadAd(request: MediationAdUnitRequest)
}

interface MediationAdLoaderUI : MediationAdLoader {
    fun loadAdUI(request: MediationAdUnitRequest)
}
