/*
 * Shared instances cover the common codes. A code-only construction takes its text from
 * defaultMessage, so AdError(3) prints "No fill (code 3)" and AdError(7) prints "Error 7 (code
 * 7)".
 */
package com.cleversolutions.ads

/**
 * An error of loading or showing an ad: a [code] and a readable [message].
 */
open class AdError(val code: Int, val message: String) {

    constructor(code: Int) : this(code, defaultMessage(code))

    override fun toString(): String = "$message (code $code)"

    companion object {
        const val INTERNAL_ERROR = 0
        const val NO_CONNECTION_CODE = 2
        const val NO_FILL_CODE = 3
        const val NOT_READY_CODE = 5
        const val EXPIRED_CODE = 6

        @JvmField
        val NO_CONNECTION = AdError(NO_CONNECTION_CODE)

        @JvmField
        val NO_FILL = AdError(NO_FILL_CODE)

        @JvmField
        val NOT_READY = AdError(NOT_READY_CODE)

        @JvmField
        val EXPIRED = AdError(EXPIRED_CODE)

        /**
         * Codes that have no constant here still get a fixed text. Any other code falls back to
         * "Error <code>".
         */
        private fun defaultMessage(code: Int): String = when (code) {
            INTERNAL_ERROR -> "Internal error"
            NO_CONNECTION_CODE -> "No internet connection"
            NO_FILL_CODE -> "No fill"
            NOT_READY_CODE -> "Ad not ready"
            EXPIRED_CODE -> "Ad expired"
            8 -> "Loading in progress"
            10 -> "Invalid configuration"
            11 -> "Ad loading is delayed"
            12 -> "Another ad is being displayed"
            13 -> "Ad show refused"
            else -> "Error $code"
        }
    }
}
