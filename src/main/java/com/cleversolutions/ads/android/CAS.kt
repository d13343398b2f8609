package com.cleversolutions.ads.android

import com.cleversolutions.ads.AdsSettings
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.internal.mediation.MediationManager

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
        internal set

    /**
     * Base URL of the remote mediation configuration: the config of a CAS id is fetched from
     * `<url>/<casId>`. No default: without it the config cannot be loaded.
     */
    @JvmStatic
    @Volatile
    var configUrl: String? = null
}
