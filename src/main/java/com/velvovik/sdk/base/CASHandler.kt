/*
 * Schedules SDK work on the main looper or on two HandlerThreads started lazily on first use. Each
 * call wraps the action in a Task, or reuses a Runnable that already is a CASJob, gives it the
 * handler and posts it, returning it for cancelling.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs SDK work: [main] on the main thread, [post] on the SDK's work thread and [postIO] on its
 * IO thread, each at once or after a delay in ms. Every call returns a job that can be cancelled.
 */
object CASHandler {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val workHandler by lazy { startThread("CAS.Work") }

    private val ioHandler by lazy { startThread("CAS.IO") }

    private fun startThread(name: String): Handler {
        val thread = HandlerThread(name)
        thread.start()
        return Handler(thread.looper)
    }

    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun main(action: () -> Unit): CASJob = schedule(mainHandler, 0, Task(action))

    @JvmStatic
    fun main(delay: Int, action: () -> Unit): CASJob = schedule(mainHandler, delay, Task(action))

    @JvmStatic
    fun post(action: () -> Unit): CASJob = schedule(workHandler, 0, Task(action))

    @JvmStatic
    fun post(delay: Int, action: () -> Unit): CASJob = schedule(workHandler, delay, Task(action))

    @JvmStatic
    fun post(job: Runnable): CASJob = post(0, job)

    /**
     * A Runnable that is already a CASJob is posted as is, so its own cancel keeps working; any
     * other is wrapped in a Task.
     */
    @JvmStatic
    fun post(delay: Int, job: Runnable): CASJob =
        schedule(workHandler, delay, job as? CASJob ?: Task(job::run))

    @JvmStatic
    fun postIO(action: () -> Unit): CASJob = schedule(ioHandler, 0, Task(action))

    private fun schedule(handler: Handler, delay: Int, job: CASJob): CASJob {
        job.setJobHandler(handler)
        // A delay of 0 or below posts at once.
        if (delay > 0) handler.postDelayed(job, delay.toLong())
        else handler.post(job)
        return job
    }

    private class Task(private val action: () -> Unit) : CASJob {
        private val active = AtomicBoolean(true)

        @Volatile
        private var handler: Handler? = null

        override fun getJobHandler(): Handler? = handler

        override fun setJobHandler(value: Handler?) {
            handler = value
        }

        override fun isJobActive(): Boolean = active.get()

        override fun run() {
            // getAndSet lets only the first of run and cancel flip the flag, so the action runs at
            // most once and never starts after a cancel.
            if (active.getAndSet(false)) action()
        }

        override fun cancelJob() {
            // A cancel after the run, or a second cancel, does nothing; dropping the handler ends
            // the job's hold on it.
            if (active.getAndSet(false)) {
                handler?.removeCallbacks(this)
                handler = null
            }
        }
    }
}
