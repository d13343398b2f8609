/*
 * The volatile fields let a thread see what PrivacyStore.load last wrote from another thread.
 */
package com.velvovik.internal.services

/**
 * The privacy choices of the user, kept in preferences through [PrivacyStore].
 */
class PrivacySettings {
    @Volatile
    var userConsent: Int = 0

    @Volatile
    var ccpaStatus: Int = 0

    @Volatile
    var taggedAudience: Int = 0
}
