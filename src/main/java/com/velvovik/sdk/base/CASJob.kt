/*
 * Lets a posted job remember its handler so cancelJob can take it off that handler.
 */
package com.velvovik.sdk.base

import android.os.Handler

/**
 * A task posted to a handler that can be cancelled.
 */
interface CASJob : Runnable {
    fun getJobHandler(): Handler?
    fun setJobHandler(value: Handler?)
    fun isJobActive(): Boolean
    fun cancelJob()
}
