/*
 * Builds the log text for a launch whose adapter is absent, naming the adapter, the loader and the
 * source id.
 */
package com.velvovik.internal.content

import com.velvovik.internal.mediation.LaunchMediationInfo

object ErrorMessages {
    fun adapterMissing(info: LaunchMediationInfo): String =
        "Adapter ${info.adapterName} not found for ${info.loaderName} loader of source ${info.sourceId}. " +
                "Add the adapter to the app to load its ads."
}
