/*
 * Lists the ad formats plus None, with a string prefix and a bit flag for each.
 */
package com.velvovik.sdk

enum class AdType {

    Banner,
    Interstitial,
    Rewarded,
    Native,

    None;

    fun toPrefix(): String {
        return when (this) {
            Banner -> "banner"
            Interstitial -> "inter"
            Rewarded -> "reward"
            Native -> "nativ"
            None -> "none"
        }
    }

    /**
     * The bit comes from the ordinal: Banner 1, Interstitial 2, Rewarded 4, Native 8. None gives
     * 0.
     */
    fun toFlag() = if (this == None) 0 else 1 shl ordinal
}
