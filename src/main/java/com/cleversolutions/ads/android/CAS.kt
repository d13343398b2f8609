/*
 * Holds the global state: one settings object, the manager of the first CAS id started, and the
 * config base URL. initialize hands the work to AppServices and returns the manager of the CAS
 * id's main adapter, or null when there is none.
 */
package com.cleversolutions.ads.android

import android.content.Context
import com.cleversolutions.ads.AdsSettings
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.internal.mediation.MediationManager
import com.velvovik.internal.services.AppServices

object CAS {
    /**
     * The CAS id that loads test ads.
     */
    const val TEST_ID = "demo"

    @JvmStatic
    val settings: AdsSettings = AdsSettingsImpl()

    /**
     * The mediation manager of the first CAS id the SDK started.
     */
    @JvmStatic
    @Volatile
    var manager: MediationManager? = null
        /**
         * Only code in this module can assign it. It is volatile so that a manager set on one
         * thread is seen on others.
         */
        internal set

    /**
     * Base URL of the remote mediation configuration: the config of a CAS id is fetched from
     * `<url>/<casId>`. No default: without it the config cannot be loaded.
     */
    @JvmStatic
    @Volatile
    var configUrl: String? = null

    /**
     * Starts the SDK for [casId] with the app's context: the first CAS id started becomes
     * [manager], which banner views inflated from a layout use.
     */
    @JvmStatic
    fun initialize(context: Context, casId: String): MediationManager? =
        AppServices.mainAdapterFor(context, casId)?.manager
}
