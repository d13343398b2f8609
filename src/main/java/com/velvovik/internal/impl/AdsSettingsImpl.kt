/*
 * Holds the SDK's user-facing ad settings. The GDPR consent, CCPA status and tagged-audience
 * setters check that the value is 0 to 2, then write it to the shared AppServices.privacySettings
 * and persist it through PrivacyStore. The consent lookups read stored consent strings from the
 * default shared preferences. Other settings live in backing fields, clamped where the setter
 * requires it, and mute and debug changes are pushed to AppServices.settingsNotifier. Debug log
 * lines are written only while CAS.settings.debugMode is on, and some setters refuse changes once
 * particular AppServices.initFlags bits are set.
 */
package com.velvovik.internal.impl

import android.preference.PreferenceManager
import android.util.Log
import com.velvovik.internal.consent.ConsentPrefsCache
import com.velvovik.internal.content.screen.BaseScreenAd
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.services.PrivacyStore
import com.velvovik.mediation.DebugUnit
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

/**
 * Implements both the public AdsSettings contract and DebugUnit, whose logTag prefixes this
 * class's debug lines.
 */
internal class AdsSettingsImpl : AdsSettings, DebugUnit {

    override val logTag: String
        get() = "AdsSettings"

    /**
     * A negative stored value reads back as 0. The setter logs any value in debug mode but stores
     * it in memory and in PrivacyStore only when it is 0, 1 or 2, so setting 3 keeps the previous
     * consent.
     */
    override var userConsent: Int
        get() = AppServices.privacySettings.userConsent.coerceAtLeast(0)
        set(value) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "", "AdsSettings: GDPR User consent " + when {
                    value == 0 -> "undefined"
                    value == 1 -> "accepted"
                    value == 2 -> "denied"
                    else -> "$value (Invalid value ignored)"
                })
            }
            if (value in 0..2) {
                AppServices.privacySettings.userConsent = value
                PrivacyStore.putInt(value, "privacy_gdpr")
            }
        }

    /**
     * Returns 0 when the context is not ready, no string is stored, the string is shorter than two
     * characters, or it splits into anything other than two or three parts. Returns 1 when
     * consentId is among the second part's entries. Returns 2 when the string has two parts and
     * the first is "1", or three parts with the first "2" and consentId in the third part's
     * entries. Every other case returns 0.
     */
    override fun getAdditionalConsent(consentId: Int): Int {
        if (AppServices.contextProvider.contextOrNull == null) {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "",
                    "Consent Flow: Additional Consent Status called when Application context is not ready yet"
                )
            }
            // Returning 0 here avoids touching AppServices.contextProvider.context, which the
            // preference lookup below needs.
            return 0
        }
        // Cached preferences are reused while still referenced
        val preferences = ConsentPrefsCache.preferencesRef?.get()
            ?: PreferenceManager.getDefaultSharedPreferences(AppServices.contextProvider.context.applicationContext)
                .also { ConsentPrefsCache.preferencesRef = WeakReference(it) }
        val value = preferences.getString("", null)
        if (value == null || value.length < 2) return 0
        val list = value.split(*charArrayOf())
        if (list.size != 2 && list.size != 3) {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "",
                    "Consent Flow: IABTCF_AddtlConsent contains not supported value: $value"
                )
            }
            return 0
        }
        val acceptedIds = list[1].split(*charArrayOf())
        // A match in the accepted list returns 1 before the first and third parts are examined.
        if (acceptedIds.contains(consentId.toString())) return 1
        if (list.size == 2 && list[0] == "1"
            || list.size == 3 && list[0] == "2"
            && list[2].startsWith("")
            && list[2].split(*charArrayOf()).contains(consentId.toString())
        ) return 2
        return 0
    }

    /**
     * Returns 0 before the context is ready or when IABTCF_VendorConsents is absent; otherwise 1
     * or 2 from a single character of that string.
     */
    override fun getVendorConsent(vendorId: Int): Int {
        if (AppServices.contextProvider.contextOrNull == null) {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "",
                    "Consent Flow: Vendor Consent Status called when Application context is not ready yet"
                )
            }
            return 0
        }
        // Cached preferences are reused while still referenced
        val preferences = ConsentPrefsCache.preferencesRef?.get()
            ?: PreferenceManager.getDefaultSharedPreferences(AppServices.contextProvider.context.applicationContext)
                .also { ConsentPrefsCache.preferencesRef = WeakReference(it) }
        return preferences.getString("IABTCF_VendorConsents", null)
            ?.let {
                // Vendor ids are 1-based positions in the string. For "0110", id 2 reads '1' and
                // gives 1, id 1 reads '0' and gives 2, and id 9 is past the end, where getOrNull
                // yields null, which also gives 2. The inner return exits the function directly.
                return it.getOrNull(vendorId - 1).run { if (this == '1') 1 else 2 }
            } ?: 0
    }

    /**
     * Reads and writes like userConsent: negatives read as 0, and only 0 to 2 are stored, under
     * the PrivacyStore key privacy_ccpa.
     */
    override var ccpaStatus: Int
        get() = AppServices.privacySettings.ccpaStatus.coerceAtLeast(0)
        set(value) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "", "AdsSettings: CCPA User opt " + when {
                    value == 0 -> "undefined"
                    value == 1 -> "OUT sale"
                    value == 2 -> "IN sale"
                    else -> "$value (Invalid value ignored)"
                })
            }
            if (value in 0..2) {
                AppServices.privacySettings.ccpaStatus = value
                PrivacyStore.putInt(value, "privacy_ccpa")
            }
        }

    /**
     * Unlike userConsent and ccpaStatus, the getter passes a negative stored value through
     * unchanged.
     */
    override var taggedAudience: Int
        get() = AppServices.privacySettings.taggedAudience
        set(value) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "", "AdsSettings: Tagged Audience = " + when {
                    value == 0 -> "Undefined"
                    value == 1 -> "Children"
                    value == 2 -> "NOT Children"
                    else -> "$value (Invalid value ignored)"
                })
            }
            if (value in 0..2) {
                AppServices.privacySettings.taggedAudience = value
                PrivacyStore.putInt(value, "privacy_coppa")
            }
        }

    override var mutedAdSounds: Boolean = false
        set(value) {
            // Setting the current value again does nothing, so the notifier hears only real
            // changes.
            if (field != value) {
                field = value
                AppServices.settingsNotifier.updateMuted(value)
                if (CAS.settings.debugMode) Log.println(Log.DEBUG, "", "$logTag: Mute = $value")
            }
        }

    override var debugMode: Boolean
        get() = AppServices.debugMode
        set(value) {
            // The change is applied and broadcast only when it differs from the current flag and
            // initFlags lacks bit 16. The log line after this block runs either way.
            if (AppServices.debugMode != value && AppServices.initFlags and 16 != 16) {
                AppServices.debugMode = value
                AppServices.settingsNotifier.notifyChanged()
            }
            if (CAS.settings.debugMode) Log.println(Log.DEBUG, "", "$logTag: Debug Verbose logs = $value")
        }

    override var testDeviceIDs: Set<String> = HashSet()
        set(value) {
            // Once initFlags has bit 2 set, every assignment is rejected with an error log and the
            // old set stays.
            if (AppServices.initFlags and 2 == 2) {
                Log.println(Log.ERROR, "", "AdsSettings: Test device IDs cannot be applied after initialization!")
            } else {
                field = value
            }
        }

    override var trialAdFreeInterval: Int = 0
        set(value) {
            // Negative intervals clamp to 0, for example -10 becomes 0 and 45 stays 45.
            field = if (value < 0) 0 else value
            if (CAS.settings.debugMode) Log.println(Log.DEBUG, "", "$logTag: Trial Ad Free interval = $field")
        }

    override var interstitialInterval: Int = 0
        set(value) {
            field = if (value < 0) 0 else value
            if (CAS.settings.debugMode) Log.println(Log.DEBUG, "", "$logTag: Interstitial interval = $field")
        }

    override var allowInterstitialAdsWhenVideoCostAreLower: Boolean = true

    override var analyticsCollectionEnabled: Boolean = false

    /**
     * Any integer is accepted unchecked; the log only labels 5 as Manual and reports any other
     * value as an auto cache mode.
     */
    override var loadingMode: Int = 2
        set(value) {
            field = value
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "",
                    "$logTag: Loading mode = " + if (value == 5) "Manual" else "Auto cache $value"
                )
            }
        }

    override var bannerRefreshInterval: Int = 30
        set(value) {
            // Values below 5 become 0 rather than 5, so 3 stores 0, while 5 and 30 are kept.
            field = if (value < 5) 0 else value
            if (CAS.settings.debugMode) Log.println(Log.DEBUG, "", "$logTag: Banner refresh interval = $field")
        }

    override fun restartInterstitialInterval() {
        if (CAS.settings.debugMode) Log.println(Log.DEBUG, "", "$logTag: Restart Interstitial interval timer")
        // Resets the shared start time in BaseScreenAd to the current wall-clock milliseconds.
        BaseScreenAd.intervalStartTime.set(System.currentTimeMillis())
    }
}
