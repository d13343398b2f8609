/*
 * Runs queued event actions, catching each failure so that one throwing action does not stop the
 * rest.
 */
package com.velvovik.internal

import android.util.Log
import com.velvovik.sdk.base.CASEvent

object EventNotifier {
    /**
     * Runs every pending action of [event] once and empties it.
     */
    fun raise(event: CASEvent<Any>) {
        // The chain is taken from root before clear, and next is read before each action runs.
        // Values that are neither Runnable nor Function0 are skipped.
        var node = event.root
        event.clear()
        while (node != null) {
            val next = node.next
            try {
                when (val action = node.value) {
                    is Runnable -> action.run()
                    is Function0<*> -> action.invoke()
                }
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "Event" + ErrorText.describe(e, StringBuilder(": ")))
            }
            node = next
        }
    }
}
