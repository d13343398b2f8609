/*
 * Keeps subscribers in a singly linked list under the instance lock, root volatile so readers see
 * the latest head; equal values are kept once, in first-added order.
 */
package com.velvovik.sdk.base

/**
 * A list of subscribers: [root] is the first node, each node links to the [Node.next].
 */
class CASEvent<T : Any> {

    class Node<T : Any>(@JvmField val value: T) {
        @JvmField
        var next: Node<T>? = null
    }

    @Volatile
    var root: Node<T>? = null
        private set

    @Synchronized
    fun add(value: T) {
        val node = Node(value)
        var last = root ?: run {
            root = node
            return
        }
        // The walk both rejects a value already present, compared with equals, and stops at the
        // last node to append there.
        while (true) {
            if (last.value == value) return
            last = last.next ?: break
        }
        last.next = node
    }

    @Synchronized
    fun remove(value: T) {
        var previous: Node<T>? = null
        var node = root
        while (node != null) {
            if (node.value == value) {
                if (previous == null) root = node.next else previous.next = node.next
                return
            }
            previous = node
            node = node.next
        }
    }

    @Synchronized
    fun clear() {
        root = null
    }
}
