/*
 * Tells the SDK whether the device is online from the system's active network, leaning to true
 * when the context, the service or the permission is missing.
 */
package com.velvovik.internal.services

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

class NetworkService {

    /**
     * False only when the system says there is no connected network; true when it can't tell.
     */
    @Suppress("DEPRECATION")
    fun isInternetAvailable(): Boolean {
        val context = AppServices.contextProvider.contextOrNull ?: return true
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        return try {
            // A null network info compares unequal to true, so no active network reports offline.
            manager.activeNetworkInfo?.isConnected == true
        } catch (e: SecurityException) {
            Log.println(Log.WARN, "CAS.AI", "Service: Network state not permitted: $e")
            true
        }
    }
}
