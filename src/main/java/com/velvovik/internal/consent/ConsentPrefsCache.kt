/*
 * The preferences are held weakly, so get() returns null once they are collected, and readers must
 * check for that.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import java.lang.ref.WeakReference

/**
 * The default preferences that hold the IAB consent keys, kept while something else holds them.
 */
object ConsentPrefsCache {
    @JvmStatic
    @Volatile
    var preferencesRef: WeakReference<SharedPreferences>? = null
}
