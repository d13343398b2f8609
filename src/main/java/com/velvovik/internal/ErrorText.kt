/*
 * Formats a throwable and its causes into one line for logs.
 */
package com.velvovik.internal

/**
 * Appends [t] and its causes to [builder] and returns the text.
 */
object ErrorText {
    fun describe(t: Throwable, builder: StringBuilder): String {
        var error: Throwable? = t
        var depth = 0
        // Writes at most five levels, which also ends any cycle in the cause chain. A throwable
        // that names itself as its cause stops the walk at once.
        while (error != null && depth < 5) {
            if (depth > 0) builder.append("; caused by ")
            builder.append(error.javaClass.simpleName)
            error.message?.let { builder.append(": ").append(it) }
            error = error.cause.takeIf { it !== error }
            depth++
        }
        return builder.toString()
    }
}
