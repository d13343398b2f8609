/*
 * Holds the single application context for the process. It is set once through capture and never
 * replaced, and readers go through the volatile field without locking.
 */
package com.velvovik.internal.services

import android.content.Context

/**
 * Holds the application context the SDK got from the first load.
 */
class ContextProvider {

    @Volatile
    private var appContext: Context? = null

    val contextOrNull: Context?
        get() = appContext

    val context: Context
        get() = appContext ?: throw IllegalStateException("Application context not found")

    /**
     * Keeps [context] unless one is held already; true when this call set it.
     */
    @Synchronized
    fun capture(context: Context): Boolean {
        if (appContext != null) return false
        appContext = context
        return true
    }
}
