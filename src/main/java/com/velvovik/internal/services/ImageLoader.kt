/*
 * Each load replaces and cancels the view's previous request. Requests are keyed weakly by view,
 * so a collected view drops its entry. The IO job decodes the bitmap, and the main-thread step
 * sets it only if the request is still the view's current one, so a slow earlier image never
 * overwrites a newer one.
 */
package com.velvovik.internal.services

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import androidx.annotation.MainThread
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap

/**
 * Loads an image URI into an ImageView: decoded on the IO thread, set on the main thread, one
 * pending request per view.
 */
class ImageLoader {

    /**
     * Cancellation is a flag, checked before decoding and before setting the bitmap, plus a cancel
     * of the IO job.
     */
    private class Request {
        @Volatile
        var cancelled = false

        @Volatile
        var job: CASJob? = null

        fun cancel() {
            cancelled = true
            // The job may still be null if load has not stored it yet; the flag alone still stops
            // the result.
            job?.cancelJob()
        }
    }

    private val requests = WeakHashMap<ImageView, Request>()

    fun load(uri: Uri, view: ImageView) {
        val request = Request()
        synchronized(requests) {
            // put returns the view's previous request, which is then cancelled outside the lock.
            requests.put(view, request)
        }?.cancel()
        // Only a weak reference crosses threads, so a pending load does not keep the view alive.
        val viewRef = WeakReference(view)
        // The resolver is taken now, on the calling thread, from the application context.
        val resolver = view.context.applicationContext.contentResolver
        request.job = CASHandler.postIO {
            if (request.cancelled) return@postIO
            val bitmap = decode(uri, resolver) ?: return@postIO
            CASHandler.main { apply(request, viewRef, bitmap) }
        }
    }

    @MainThread
    private fun apply(request: Request, viewRef: WeakReference<ImageView>, bitmap: Bitmap) {
        if (request.cancelled) return
        val view = viewRef.get() ?: return
        synchronized(requests) {
            // A newer load or a cancelRequest has replaced this request, so its bitmap is dropped.
            if (requests[view] !== request) return
            requests.remove(view)
        }
        view.setImageBitmap(bitmap)
    }

    fun cancelRequest(view: ImageView) {
        synchronized(requests) {
            requests.remove(view)
        }?.cancel()
    }

    private fun decode(uri: Uri, resolver: ContentResolver): Bitmap? {
        return try {
            val scheme = uri.scheme?.lowercase()
            // http and https are fetched directly with 15 s timeouts; other schemes, such as
            // content or file, go through the resolver.
            val stream = if (scheme == "http" || scheme == "https") {
                val connection = URL(uri.toString()).openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                connection.inputStream
            } else {
                resolver.openInputStream(uri)
            }
            // A null stream or an undecodable image gives null and a warning. Any exception is
            // caught below, so decode never throws.
            val bitmap = stream?.use { BitmapFactory.decodeStream(it) }
            if (bitmap == null) {
                Log.println(Log.WARN, "CAS.AI", "Service: Image not decoded from $uri")
            }
            bitmap
        } catch (e: Throwable) {
            Log.println(Log.WARN, "CAS.AI", "Service: Load image $uri failed: $e")
            null
        }
    }
}
