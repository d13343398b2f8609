/*
 * An internal error that keeps the Throwable behind it, and whose toString appends a description
 * of that cause after the message.
 */
package com.velvovik.internal.content

import com.velvovik.internal.ErrorText
import com.cleversolutions.ads.AdError

internal class AdErrorWithCause(
    message: String,
    val cause: Throwable
) : AdError(AdError.INTERNAL_ERROR, message) {
    override fun toString(): String {
        val builder = StringBuilder()
            .append(message)
            .append("\nCause: ")
        return ErrorText.describe(cause, builder)
    }
}
