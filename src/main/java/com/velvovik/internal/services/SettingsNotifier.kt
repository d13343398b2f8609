/*
 * Both methods end in the same factory notification; updateMuted only adds a debug log and does
 * not pass the muted value on.
 */
package com.velvovik.internal.services

import android.util.Log
import com.cleversolutions.ads.android.CAS

/**
 * Tells the adapters created so far that a setting changed.
 */
class SettingsNotifier {

    fun updateMuted(muted: Boolean) {
        if (CAS.settings.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "Service: Tell adapters muted ad sounds $muted")
        }
        AppServices.adapterFactory.notifySettingsChanged()
    }

    fun notifyChanged() {
        AppServices.adapterFactory.notifySettingsChanged()
    }
}
