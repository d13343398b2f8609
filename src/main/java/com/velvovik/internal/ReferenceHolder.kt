package com.velvovik.internal

import java.lang.ref.WeakReference

/**
 * Holds an object weakly, or nothing.
 */
class ReferenceHolder<T>(@Volatile var reference: WeakReference<T>?)
