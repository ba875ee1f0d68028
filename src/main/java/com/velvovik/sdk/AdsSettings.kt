/*
 * A mutable settings contract covering debug mode, banner and interstitial intervals, audience,
 * CCPA and consent codes, muted sound, test devices, the lower-cost interstitial allowance and
 * loading mode.
 */
package com.velvovik.sdk

interface AdsSettings {

    var debugMode: Boolean

    var bannerRefreshInterval: Int

    var interstitialInterval: Int

    var taggedAudience: Int

    var ccpaStatus: Int

    var userConsent: Int

    var mutedAdSounds: Boolean

    var testDeviceIDs: Set<String>

    var allowInterstitialAdsWhenVideoCostAreLower: Boolean

    var loadingMode: Int

    /**
     * No longer in use.
     */
    @Deprecated("No longer in use")
    var analyticsCollectionEnabled: Boolean

    fun restartInterstitialInterval()

}
