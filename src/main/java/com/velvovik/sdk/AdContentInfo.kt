/*
 * Read-only facts about the ad an app got; a cost per mille of 2.5, for instance, is revenue
 * 0.0025.
 */
package com.velvovik.sdk

/**
 * What an app is told about the ad content it got.
 */
interface AdContentInfo {
    val format: AdFormat
    val sourceName: String
    val sourceUnitId: String
    /**
     * Revenue of the impression in USD: cost per mille / 1000.
     */
    val revenue: Double
    /**
     * 0 unknown, 1 precise bid, 2 floor/estimated.
     */
    val revenuePrecision: Int
}
