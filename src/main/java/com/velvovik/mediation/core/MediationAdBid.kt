package com.velvovik.mediation.core

/**
 * An ad whose price comes from a bid.
 */
interface MediationAdBid : MediationAd
