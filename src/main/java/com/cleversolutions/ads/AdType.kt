/*
 * The two screen ad kinds named in AdLoadCallback load events.
 */
package com.cleversolutions.ads

enum class AdType {
    Interstitial,
    Rewarded
}
