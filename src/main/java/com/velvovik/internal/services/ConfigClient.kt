/*
 * Performs a blocking GET for the config and turns every outcome into a Result instead of
 * throwing. A bad URL, a non-2xx status or a blank body yield config errors, and an I/O failure
 * yields a no-connection error. It must run off the main thread.
 */
package com.velvovik.internal.services

import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdError
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the remote mediation config of a CAS id: `<config url>/<casId>`.
 */
object ConfigClient {

    /**
     * Either the JSON [text] of the config or the [error] that prevented it.
     */
    class Result(val text: String?, val error: AdError?)

    /**
     * Applied to both connect and read, so each phase may wait up to 15 s.
     */
    private const val TIMEOUT_MS = 15_000

    @WorkerThread
    fun fetch(url: String): Result {
        val connection = try {
            URL(url).openConnection()
        } catch (e: IOException) {
            return Result(null, AdError(10, "Invalid config URL: $url"))
        }
        // The finally block disconnects HTTP connections on every path, including the early
        // returns.
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            // Non-HTTP connections skip the status check and are read directly.
            if (connection is HttpURLConnection) {
                connection.requestMethod = "GET"
                val code = connection.responseCode
                if (code !in 200..299) {
                    return Result(null, AdError(10, "Config server responded $code for $url"))
                }
            }
            // The whole body is read and decoded as UTF-8, and use closes the stream.
            val text = connection.getInputStream().use { it.readBytes().toString(Charsets.UTF_8) }
            if (text.isBlank()) return Result(null, AdError(10, "Empty config from $url"))
            return Result(text, null)
        } catch (e: IOException) {
            return Result(null, AdError(AdError.NO_CONNECTION_CODE, "Config request failed: $e"))
        } finally {
            (connection as? HttpURLConnection)?.disconnect()
        }
    }
}
