/*
 * Each format carries index, label and parameter prefix; bit and isAdView derive from them.
 */
package com.velvovik.sdk

/**
 * Ad formats. [value] indexes per-format tables (the remote weights "biron" follow 0..4), [bit] is
 * the format's flag, [field] the prefix of its unit id parameters.
 */
enum class AdFormat(val value: Int, val label: String, val field: String) {
    BANNER(0, "Banner", "banner"),
    INTERSTITIAL(1, "Interstitial", "inter"),
    REWARDED(2, "Rewarded", "reward"),
    APP_OPEN(3, "AppOpen", "appopen"),
    NATIVE(4, "Native", "native"),
    MREC(5, "MREC", "mrec"),
    /**
     * Shares the banner prefix with BANNER while keeping its own index and bit.
     */
    INLINE_BANNER(6, "InlineBanner", "banner");

    /**
     * Example: REWARDED is value 2, so its bit is 4; INLINE_BANNER's 6 gives 64.
     */
    val bit: Int
        get() = 1 shl value

    /**
     * Formats shown inside a view of the app.
     */
    val isAdView: Boolean
        get() = this == BANNER || this == MREC || this == INLINE_BANNER
}
