/*
 * Maps a network source id to a display name, using "Network <id>" for unknown ids.
 */
package com.cleversolutions.ads

object AdNetwork {
    const val ADMOB = 0

    /**
     * The display name of a network source id.
     */
    @JvmStatic
    fun getDisplayName(id: Int): String = when (id) {
        ADMOB -> "AdMob"
        else -> "Network $id"
    }
}
