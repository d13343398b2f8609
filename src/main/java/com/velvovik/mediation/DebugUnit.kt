/*
 * Gives an object a logTag string to name it in messages; adapters use their class name.
 */
package com.velvovik.mediation

interface DebugUnit {
    val logTag: String
}
