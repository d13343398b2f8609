/*
 * Describes one mediation provider, built either from explicit fields or from a config JSON
 * object. Its string parameters sit in a concurrent map that may be read and set from several
 * threads. findParameter resolves a unit id, trying a format-specific key first, and writes the
 * result into the request as a side effect.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.content.AdLoadRequest
import com.cleversolutions.ads.AdNetwork
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * One provider of the mediation config: the network ([sourceId], [adapterName]), the loader it
 * uses, its unit label and its string parameters (unit ids and the like).
 *
 * JSON keys: "source" (int), "net" (adapter network name), "loader", "unit" (unit name, e.g.
 * "Core"), "name" (source name, for source 32), "params" (object of string parameters).
 */
class LaunchMediationInfo(
    val sourceId: Int,
    val adapterName: String,
    val loaderName: String,
    val options: Int
) {
    /**
     * For source 32 the adapter name serves as the display name. The JSON constructor may later
     * replace it with "name".
     */
    var sourceName: String =
        if (sourceId == 32) adapterName else AdNetwork.getDisplayName(sourceId)

    var unitName: String = ""

    private val values = ConcurrentHashMap<String, String>()

    val parameters: Map<String, String>
        get() = values

    constructor(json: JSONObject) : this(
        json.optInt("source", 32),
        json.optString("net", ""),
        json.optString("loader", ""),
        0
    ) {
        unitName = json.optString("unit", "")
        json.optString("name", "").let { if (it.isNotEmpty()) sourceName = it }
        val params = json.optJSONObject("params")
        if (params != null) {
            val keys = params.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = params.opt(key)
                // Missing and JSON null values are dropped. Numbers and booleans are kept in their
                // string form, so 5 becomes "5".
                if (value != null && value != JSONObject.NULL) values[key] = value.toString()
            }
        }
    }

    /**
     * Empty strings count as absent, so findParameter falls through past them.
     */
    fun getStrParameter(key: String): String? = values[key]?.takeIf { it.isNotEmpty() }

    /**
     * The parameter "<format field>_<key>", else "<key>". A found value becomes the unit id of
     * [request].
     */
    fun findParameter(request: AdLoadRequest, key: String): String? {
        // With format field f and key "id", "f_id" wins over "id"; if neither holds a non-empty
        // value, the request's unit id is left untouched.
        val value = getStrParameter(request.format.field + "_" + key)
            ?: getStrParameter(key)
            ?: return null
        request.unitId = value
        return value
    }

    fun setParameter(key: String, value: String) {
        values[key] = value
    }
}
