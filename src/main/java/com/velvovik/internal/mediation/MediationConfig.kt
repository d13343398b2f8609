/*
 * Parses a mediation configuration JSON object once, in init, into typed fields. These include
 * per-type load weights and options, an array of provider launch infos, per-zone config objects
 * indexed by a numeric type, scalar settings and string block lists. Missing keys fall back to
 * defaults, and a malformed array is logged and treated as absent. copyFrom later overwrites the
 * mutable scalar settings from another config. The nested InitRequest collects string parameters,
 * hands them to the attached adapter and marks the config initialised when the adapter reports
 * success, so later createInitRequest calls succeed immediately.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.internal.AdLogger
import com.velvovik.internal.ErrorText
import com.cleversolutions.ads.AdError
import org.json.JSONArray
import org.json.JSONObject

class MediationConfig(var sourceJson: JSONObject) {

    constructor() : this(JSONObject())

    constructor(json: String) : this(JSONObject(json))

    /**
     * init always finishes with this false; copyFrom takes the source's value.
     */
    var changed: Boolean

    // Used Loading Options
    val loadWeights = arrayOfNulls<FloatArray>(7)
    /**
     * Filled from the <letter>LoadOptions keys with default 2; indices 5 and 6 keep IntArray's
     * initial 0.
     */
    val loadOptions = IntArray(7)
    val providers: Array<LaunchMediationInfo>
    /**
     * Slots 0 to 30, each holding the last config entry whose type selected it.
     */
    val zoneConfigs = arrayOfNulls<JSONObject>(31)

    var consentPlatform: Int
    var privacyPref: Int
    var admobAppId: String?
    val admobAppOpenAd: String?
    val applovinAppId: String?
    val allowEndless: Int
    var bannerRefresh: Int
    var interDelay: Int
    val revenueCommission: Int
    var appName: String?
    var storeUrl: String?
    var category: String?
    var userIP: String?
    var location: String?
    var userCountry: String?
    var privacy: String?
    val collectAnalytics: Int
    var trialAdFreeSec: Int
    var collectIssues: Int
    var blockedIABCategories: Array<String>?
    var blockedAdDomains: Array<String>?
    var blockedAdApps: Array<String>?
    var pausedNets: Array<String>?

    init {
        // typeIndex pairs each character of the five-letter string with slots 0 to 4 of
        // loadWeights and loadOptions.
        var typeIndex = 0
        for (char in "biron") {
            val name = char.toString()
            loadWeights[typeIndex] = run floatWeights@{
                val array = sourceJson.opt(name) as? JSONArray
                if (array != null) {
                    try {
                        return@floatWeights FloatArray(array.length())
                            .apply {
                                // getDouble throws on a non-numeric entry, which drops the whole
                                // array to null through the catch.
                                for (index in 0..lastIndex) this[index] = array.getDouble(index).toFloat()
                            }
                    } catch (e: Throwable) {
                        Log.println(
                            Log.ERROR, "",
                            "Service: Opt Array failed for name $name" + ErrorText.describe(e, StringBuilder(": "))
                        )
                    }
                }
                null
            }.takeIf { it != null && it.isNotEmpty() && it.any { weight -> weight > 0 } }
            loadOptions[typeIndex] = sourceJson.optInt("${char}LoadOptions", 2)
            typeIndex++
        }
        // Slots 5 and 6 share the same array instance as slot 0, so a change made through any of
        // them shows in all three.
        loadWeights[5] = loadWeights[0]
        loadWeights[6] = loadWeights[0]

        providers = run {
            val name = "providers"
            val array = sourceJson.opt(name) as? JSONArray
            if (array != null) {
                try {
                    // One bad element throws out of the Array builder, and the whole providers
                    // list becomes the empty array below.
                    return@run Array(array.length()) {
                        LaunchMediationInfo(array.getJSONObject(it))
                    }
                } catch (e: Throwable) {
                    AdLogger.log(
                        "Service: Opt Array failed for name $name",
                        ErrorText.describe(e, StringBuilder(": ")), Log.ERROR, ""
                    )
                }
            }
            null
        } ?: emptyArray()
        run {
            val name = "config"
            val array = sourceJson.opt(name) as? JSONArray
            if (array != null) {
                try {
                    for (index in 0 until array.length()) {
                        array.optJSONObject(index)?.let {
                            // Entries without the type field get 33, which is out of range, so
                            // they are skipped. A duplicate type overwrites the earlier entry.
                            val type = it.optInt("", 33)
                            if (type < zoneConfigs.size) zoneConfigs[type] = it
                        }
                    }
                } catch (e: Throwable) {
                    AdLogger.log(
                        "Service: Opt Array failed for name $name",
                        ErrorText.describe(e, StringBuilder(": ")), Log.ERROR, ""
                    )
                }
            }
        }
        // Integer settings default to -1 when missing, except privacyPref and collectIssues with
        // 0, and collectAnalytics with 4.
        consentPlatform = sourceJson.optInt("consentPlatform", -1)
        privacyPref = sourceJson.optInt("privacyPref", 0)
        admobAppId = sourceJson.opt("admob_app_id")?.toString()
        admobAppOpenAd = sourceJson.opt("admob_app_open_ad")?.toString()
        applovinAppId = sourceJson.opt("applovin_app_id")?.toString()
        allowEndless = sourceJson.optInt("allow_endless", -1)
        bannerRefresh = sourceJson.optInt("banner_refresh", -1)
        interDelay = sourceJson.optInt("inter_delay", -1)
        revenueCommission = sourceJson.optInt("revenueCommission", -1)
        
        appName = sourceJson.opt("appName")?.toString()
        storeUrl = sourceJson.opt("storeUrl")?.toString()
        category = sourceJson.opt("category")?.toString()
        sourceJson.opt("waterfallName")?.toString()
        userIP = sourceJson.opt("userIP")?.toString()
        location = sourceJson.opt("Location")?.toString()
        userCountry = sourceJson.opt("userCountry")?.toString()
        privacy = sourceJson.opt("privacy")?.toString()
        collectAnalytics = sourceJson.optInt("collectAnalytics", 4)
        trialAdFreeSec = sourceJson.optInt("trialAdFreeSec", -1)
        collectIssues = sourceJson.optInt("collectIssues", 0)

        // Null when the key is missing or not an array, or when any element cannot be read as a
        // string.
        blockedIABCategories = run {
            val name = "blockedIABCategory"
            val array = sourceJson.opt(name) as? JSONArray
            if (array != null) {
                try {
                    return@run Array(array.length()) {
                        array.getString(it)
                    }
                } catch (e: Throwable) {
                    AdLogger.log(
                        "Service: Opt Array failed for name $name",
                        ErrorText.describe(e, StringBuilder(": ")), Log.ERROR, ""
                    )
                }
            }
            null
        }
        blockedAdDomains = run {
            val name = "blockedAdDomain"
            val array = sourceJson.opt(name) as? JSONArray
            if (array != null) {
                try {
                    return@run Array(array.length()) {
                        array.getString(it)
                    }
                } catch (e: Throwable) {
                    AdLogger.log(
                        "Service: Opt Array failed for name $name",
                        ErrorText.describe(e, StringBuilder(": ")), Log.ERROR, ""
                    )
                }
            }
            null
        }
        blockedAdApps = run {
            val name = "blockedAdApps"
            val array = sourceJson.opt(name) as? JSONArray
            if (array != null) {
                try {
                    return@run Array(array.length()) {
                        array.getString(it)
                    }
                } catch (e: Throwable) {
                    AdLogger.log(
                        "Service: Opt Array failed for name $name",
                        ErrorText.describe(e, StringBuilder(": ")), Log.ERROR, ""
                    )
                }
            }
            null
        }
        pausedNets = run {
            val name = "pausedNets"
            val array = sourceJson.opt(name) as? JSONArray
            if (array != null) {
                try {
                    return@run Array(array.length()) {
                        array.getString(it)
                    }
                } catch (e: Throwable) {
                    AdLogger.log(
                        "Service: Opt Array failed for name $name",
                        ErrorText.describe(e, StringBuilder(": ")), Log.ERROR, ""
                    )
                }
            }
            null
        }
        changed = false
    }

    /**
     * Copies only the thirteen assignments below. sourceJson, load data, providers, zone configs,
     * admobAppId, collectIssues and the block and paused lists keep this config's own values.
     */
    fun copyFrom(source: MediationConfig) {
        changed = source.changed
        privacy = source.privacy
        interDelay = source.interDelay
        bannerRefresh = source.bannerRefresh
        appName = source.appName
        category = source.category
        storeUrl = source.storeUrl
        location = source.location
        privacyPref = source.privacyPref
        userCountry = source.userCountry
        userIP = source.userIP
        trialAdFreeSec = source.trialAdFreeSec
        consentPlatform = source.consentPlatform
    }

    /**
     * The adapter this config belongs to, which [createInitRequest] initialises.
     */
    var adapter: MediationAdapterBase? = null

    /**
     * Volatile because the adapter's success callback may set it on another thread, while
     * createInitRequest reads it.
     */
    @Volatile
    var isInitialized = false

    /**
     * The launch info of the load that initialises the adapter.
     */
    var launchInfo: LaunchMediationInfo? = null

    /**
     * Uses JSONObject.optInt, so a missing or non-numeric value yields defaultValue.
     */
    fun getIntParameter(name: String, defaultValue: Int): Int = sourceJson.optInt(name, defaultValue)

    /**
     * true/false or 1/0 under [name]; null when the config has no such value.
     */
    fun getBooleanParameter(name: String): Boolean? = when (val value = sourceJson.opt(name)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.toBooleanStrictOrNull() ?: value.toIntOrNull()?.let { it != 0 }
        else -> null
    }

    /**
     * A builder that initialises the adapter, or null after an immediate success when it is
     * initialised already.
     */
    fun createInitRequest(casId: String, callback: MediationInitAdCallback): InitRequest? {
        // Success is reported synchronously to the caller here, and no builder is returned.
        if (isInitialized) {
            callback.onInitAdSuccess()
            return null
        }
        return InitRequest(casId, callback)
    }

    /**
     * Inner class, so buildAndInit reads the outer adapter and isInitialized at the moment it
     * runs, not when the request was created.
     */
    inner class InitRequest(casId: String, private val callback: MediationInitAdCallback) {
        /**
         * casId is pre-seeded; calling addParameter with "casId" replaces it.
         */
        private val parameters = HashMap<String, String>().apply { put("casId", casId) }

        fun addParameter(key: String, value: String): InitRequest {
            parameters[key] = value
            return this
        }

        /**
         * With no adapter attached, the callback gets an INTERNAL_ERROR failure and nothing is
         * initialised.
         */
        fun buildAndInit() {
            val target = adapter
            if (target == null) {
                callback.onInitAdFailure(AdError(AdError.INTERNAL_ERROR, "Adapter not set to config"))
                return
            }
            target.initialize(parameters, object : MediationInitAdCallback {
                override fun onInitAdSuccess() {
                    // The flag is set before the caller's callback runs, so a request made from
                    // inside that callback already sees the config as initialised.
                    isInitialized = true
                    callback.onInitAdSuccess()
                }

                // Failure leaves isInitialized false, so a later createInitRequest builds a fresh
                // request and can try again.
                override fun onInitAdFailure(error: AdError) {
                    callback.onInitAdFailure(error)
                }
            })
        }
    }
}
