/*
 * Resolves network adapters by name through reflection and caches one instance per name. A name
 * that fails is cached as the NoAdapter placeholder, so a missing network is looked up only once.
 * create is the entry point, and notifySettingsChanged later walks the same cache, skipping the
 * placeholder.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.mediation.core.MediationAdapterBase
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.ConcurrentHashMap

/**
 * Finds the adapter of a network on the class path, as the class
 * `com.velvovik.mediation.adapters.<adapterName>Adapter` (a Kotlin object or a class with a
 * no-argument constructor). One instance per network name is kept; [NoAdapter] stands for a
 * network that is not there.
 */
class AdapterRegistry {

    private val adapters = ConcurrentHashMap<String, MediationAdapterBase>()

    fun create(adapterName: String, loaderName: String): MediationAdapterBase {
        // A cached adapter, or a cached NoAdapter, is returned without any reflection.
        adapters[adapterName]?.let { return it }
        val created = findAdapter(adapterName)
        if (created === NoAdapter && CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI",
                "Service: Adapter $adapterName not found for $loaderName loader"
            )
        }
        // Two threads may both build an adapter. putIfAbsent keeps the first one stored and every
        // caller returns that one, so a name always maps to a single instance.
        return adapters.putIfAbsent(adapterName, created) ?: created
    }

    /**
     * Tells every adapter created so far that the settings changed (muted sounds, debug mode).
     */
    fun notifySettingsChanged() {
        for (adapter in adapters.values) {
            if (adapter === NoAdapter) continue
            // A throwing adapter is logged and the loop goes on, so one network cannot keep the
            // others from hearing of the change.
            try {
                adapter.onSettingsChanged()
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "${adapter.logTag}: On settings changed: $e")
            }
        }
    }

    private fun findAdapter(adapterName: String): MediationAdapterBase {
        // Only plain class names are looked up
        if (adapterName.isEmpty() || !adapterName.all { it.isLetterOrDigit() || it == '_' }) {
            return NoAdapter
        }
        return try {
            // For example, the name Foo loads com.velvovik.mediation.adapters.FooAdapter.
            val type = Class.forName("com.velvovik.mediation.adapters.${adapterName}Adapter")
            if (!MediationAdapterBase::class.java.isAssignableFrom(type)) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    "Service: ${type.name} is not a ${MediationAdapterBase::class.java.simpleName}"
                )
                return NoAdapter
            }
            // A Kotlin object exposes its singleton in a static INSTANCE field. Without that
            // field, a new instance is made through the no-argument constructor.
            val instance = try {
                type.getField("INSTANCE").get(null)
            } catch (e: NoSuchFieldException) {
                type.getDeclaredConstructor().newInstance()
            }
            instance as MediationAdapterBase
        } catch (e: ClassNotFoundException) {
            NoAdapter
        } catch (e: Throwable) {
            Log.println(Log.ERROR, "CAS.AI", "Service: Create adapter $adapterName failed: $e")
            NoAdapter
        }
    }
}
