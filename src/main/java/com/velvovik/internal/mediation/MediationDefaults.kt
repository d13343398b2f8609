/*
 * Holds process-wide mediation values: a shared launch info for loads through the main adapter,
 * and the last CAS id that selected a network adapter.
 */
package com.velvovik.internal.mediation

object MediationDefaults {
    /**
     * The launch info of a load through the main adapter, which picks its providers itself.
     * Source 33 leaves the source id of the loaded ad to whoever loaded it.
     */
    @JvmField
    val emptyLaunchInfo = LaunchMediationInfo(33, "", "", 0)

    /**
     * The CAS id of the last load that selected a network adapter.
     */
    @Volatile
    @JvmStatic
    var lastCasId: String = ""
}
