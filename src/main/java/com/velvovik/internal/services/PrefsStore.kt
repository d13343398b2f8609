/*
 * Keeps the SDK's private preferences: per CAS id a banner size and a bit set of loaded formats,
 * plus the first launch time; callers fetch the file once with getPreferences and pass it on.
 */
package com.velvovik.internal.services

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's own preferences: what each CAS id loads (banner size, formats) and the first launch.
 */
object PrefsStore {

    private const val FIRST_LAUNCH = "first_launch_time"

    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("com.velvovik.sdk", Context.MODE_PRIVATE)

    @JvmStatic
    fun saveBannerSize(prefs: SharedPreferences, value: Int, casId: String) {
        prefs.edit().putInt("banner_size_$casId", value).apply()
    }

    /**
     * Adds the [bit] of a format to the formats the CAS id has loaded.
     */
    @JvmStatic
    fun saveFormat(prefs: SharedPreferences, bit: Int, casId: String) {
        val key = "formats_$casId"
        // The lock stops two callers both reading the old set and losing a bit. Stored 1 with bit
        // 4 writes 5; a repeat with 4 finds 5 and skips the write.
        synchronized(this) {
            val stored = prefs.getInt(key, 0)
            if (stored or bit != stored) prefs.edit().putInt(key, stored or bit).apply()
        }
    }

    /**
     * Ms since epoch of the first launch with the SDK, 0 when not recorded.
     */
    @JvmStatic
    fun getFirstLaunchTime(prefs: SharedPreferences): Long = prefs.getLong(FIRST_LAUNCH, 0L)

    @JvmStatic
    fun setFirstLaunchTime(prefs: SharedPreferences, time: Long) {
        prefs.edit().putLong(FIRST_LAUNCH, time).apply()
    }
}
