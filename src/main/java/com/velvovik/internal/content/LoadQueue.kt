/*
 * Decides when a content loader may start: enqueue answers now or later, and fail reports a failed
 * load. DefaultLoadQueue runs one loader at a time and, through a 500 ms check on the shared
 * handler, hands the slot to the next waiting loader. AlternateLoadQueue lets every loader start
 * at once.
 */
package com.velvovik.internal.content

import android.util.Log
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

/**
 * The loads of one queue slot of a main adapter.
 */
abstract class LoadQueue {

    /**
     * True when [loader] may load now.
     */
    abstract fun enqueue(loader: AdContentLoader): Boolean

    /**
     * The load of [loader] failed with [error], or with no error when a native handler gave up.
     */
    open fun fail(loader: AdContentLoader, error: AdError?) {
        if (CAS.settings.debugMode)
            Log.println(Log.DEBUG, "CAS.AI", "${loader.logTag}: Load failed in queue: ${error ?: "no error"}")
    }
}

/**
 * One load at a time: a loader that comes while another loads waits and starts once that load
 * ends, by failure or by success.
 */
class DefaultLoadQueue : LoadQueue() {

    /**
     * Uses weak references, so a loader dropped by its owner leaves the queue instead of being
     * kept alive by it.
     */
    private var running: WeakReference<AdContentLoader>? = null
    private val waiting = ArrayDeque<WeakReference<AdContentLoader>>()
    private var checkJob = false

    override fun enqueue(loader: AdContentLoader): Boolean = synchronized(this) {
        val current = running?.get()
        // The slot is free when it is empty, already held by this loader, or held by a loader that
        // has stopped loading.
        if (current == null || current === loader || !current.loading) {
            running = WeakReference(loader)
            return true
        }
        // Each loader waits at most once, so a repeated enqueue adds nothing.
        if (waiting.none { it.get() === loader }) waiting.addLast(WeakReference(loader))
        scheduleCheck()
        return false
    }

    override fun fail(loader: AdContentLoader, error: AdError?) {
        super.fail(loader, error)
        synchronized(this) {
            if (running?.get() === loader) running = null
        }
        startNext()
    }

    private fun scheduleCheck() {
        if (checkJob) return
        checkJob = true
        CASHandler.post(CHECK_DELAY) {
            synchronized(this) { checkJob = false }
            startNext()
        }
    }

    /**
     * Starts the first waiting loader once the running one no longer loads.
     */
    private fun startNext() {
        // For example, A loads while B and C wait. When A fails, B takes the slot and C keeps
        // waiting; a check 500 ms later starts C once B no longer loads.
        val next = synchronized(this) {
            if (running?.get()?.loading == true) {
                if (waiting.isNotEmpty()) scheduleCheck()
                return
            }
            var candidate: AdContentLoader? = null
            while (candidate == null && waiting.isNotEmpty()) {
                // Entries whose loader is gone or has stopped loading are dropped on the way.
                candidate = waiting.removeFirst().get()?.takeIf { it.loading }
            }
            running = candidate?.let { WeakReference(it) }
            // The others wait for this one in turn
            if (waiting.isNotEmpty()) scheduleCheck()
            candidate
        } ?: return
        // Called outside the lock, so starting the adapter does not hold the queue.
        next.request.setLoadCallback(next)
        next.request.initAdapter()
    }

    private companion object {
        const val CHECK_DELAY = 500
    }
}

/**
 * Every native handler loads for itself.
 */
class AlternateLoadQueue : LoadQueue() {
    override fun enqueue(loader: AdContentLoader): Boolean = true
}
