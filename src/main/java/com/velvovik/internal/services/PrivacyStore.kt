/*
 * Writes privacy ints to the SDK preferences, or holds them in pending while AppServices has no
 * context; load flushes the held values before reading the three keys, so a choice made before
 * start-up is not lost. One lock on pending orders puts against the flush.
 */
package com.velvovik.internal.services

import android.content.Context

/**
 * Keeps the privacy settings in the SDK's preferences. Values set before the SDK has a context
 * are held and written when it gets one.
 */
object PrivacyStore {

    private const val GDPR = "privacy_gdpr"
    private const val CCPA = "privacy_ccpa"
    private const val COPPA = "privacy_coppa"

    private val pending = HashMap<String, Int>()

    @JvmStatic
    fun putInt(value: Int, key: String) {
        synchronized(pending) {
            val context = AppServices.contextProvider.contextOrNull
            if (context == null) {
                pending[key] = value
                return
            }
            // A newer value than any still held
            pending.remove(key)
            PrefsStore.getPreferences(context).edit().putInt(key, value).apply()
        }
    }

    /**
     * Writes the held values, then fills [settings] from the preferences.
     */
    @JvmStatic
    fun load(context: Context, settings: PrivacySettings) {
        val prefs = PrefsStore.getPreferences(context)
        synchronized(pending) {
            // Held values are written before the reads below so they show up in settings.
            if (pending.isNotEmpty()) {
                val editor = prefs.edit()
                for ((key, value) in pending) editor.putInt(key, value)
                editor.apply()
                pending.clear()
            }
        }
        // Keys never written read as 0, the same as the PrivacySettings defaults.
        settings.userConsent = prefs.getInt(GDPR, 0)
        settings.ccpaStatus = prefs.getInt(CCPA, 0)
        settings.taggedAudience = prefs.getInt(COPPA, 0)
    }
}
