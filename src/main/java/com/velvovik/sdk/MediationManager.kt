package com.velvovik.sdk

import android.app.Activity
import com.velvovik.basement.CASEvent

/**
 * The **Manager** is a controller class that use to load and show Ad.
 *
 * To instantiate Manager, use [CAS.buildManager].
 * Always store the returned object to the property of your class.
 */
interface MediationManager {

    /**
     * Application ID of current Mediation Manager
     */
    val managerID: String

    /**
     * Checks whether the given Ad type is enabled.
     */
    fun isEnabled(type: AdType?): Boolean

    /**
     * Enables or disables the given Ad type.
     * @param type The Ad type.
     * @param enabled Whether the Ad type is enabled.
     */
    fun setEnabled(type: AdType?, enabled: Boolean)

    /**
     * Checks if there is a loaded interstitial ad available to be shown.
     */
    val isInterstitialReady: Boolean

    /**
     * Checks if there is a loaded Rewarded Video available to be shown.
     */
    val isRewardedAdReady: Boolean

    /**
     * Indicates whether the Demo Ad Mode is on or off.
     */
    val isDemoAdMode: Boolean

    /**
     * Indicates that a full screen ad is in active display to the user.
     */
    val isFullscreenAdVisible: Boolean

    /**
     * The content of display page ad.
     * Example, The destination page of a landing page ad.
     */
    var lastPageAdContent: LastPageAdContent?

    /**
     * A contentCallback that is used to listen for status change events.
     * The listener is fired when the SDK has received an Ad event.
     * Use it to control your app behaviour, for example
     * to continue your app's flow after an ad has been closed.
     */
    val onStatusChanged: CASEvent<AdStatusListener>

    /**
     * A callback that is used to listen
     * for callback events for the current interstitial cache slot.
     */
    val onAdLoadEvent: CASEvent<AdLoadCallback>

    /**
     * Load and cache Interstitial advertisement.
     */
    fun loadInterstitial()

    /**
     * Load and cache Rewarded advertisements.
     */
    fun loadRewardedAd()

    /**
     * Sets the AppReturn settings to an `contentCallback`
     * that trigger when the application is closed.
     *
     * @note This format does not track the initial Ad shown.
     */
    fun enableAppReturnAds(callback: AdCallback?)

    /**
     * Disable the AppReturn format to trigger when the application is closed.
     */
    fun disableAppReturnAds()

    /**
     * Skips the first incorrect display of the AppReturn format,
     * assuming that the ad was shown as a redirect
     * - note: Call this method after application is ready,
     * but not immediately after initialization `Initialize()`
     */
    fun skipNextAppReturnAds()

    /**
     * Shows an Interstitial Ad if loaded and ready.
     * @param activity  The context from which Ad will be shown.
     * @param callback The callback used to track Show events and get statistic Ad auction parameters.
     */
    fun showInterstitial(activity: Activity?, callback: AdCallback?)

    /**
     * Shows an Rewarded Ad if loaded and ready.
     * @param activity  The context from which Ad will be shown.
     * @param callback The callback used to track Show events and get statistic Ad auction parameters.
     */
    fun showRewardedAd(activity: Activity?, callback: AdCallback?)

    /**
     * Used only for drop-in integrations of third-party ad networks.
     */
    @Deprecated("Will be removed in the future")
    fun getInternalRef(
        type: AdType?,
        bid: Boolean,
        size: AdSize?
    ): Any?
}
