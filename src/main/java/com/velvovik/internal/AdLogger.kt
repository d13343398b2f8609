/*
 * Writes the message followed by the detail as one log line, at the given priority and tag.
 */
package com.velvovik.internal

import android.util.Log

object AdLogger {
    fun log(message: String, detail: String, priority: Int, tag: String) {
        Log.println(priority, tag, message + detail)
    }
}
