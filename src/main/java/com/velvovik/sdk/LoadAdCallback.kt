package com.velvovik.sdk

/**
 * It is used to notify the mediation network of the result of loading automatic banners or
 * Other formats that already have an internal callback for displaying advertising.
 *
 * The Interface is designed to supplement not to replace,
 * therefore the main Callback on the formats remains unchanged.
 */
interface LoadAdCallback {

    /**
     * Called when an ad request successfully loaded.
     */
    fun onAdLoaded()

    /**
     * Called when an ad request failed to load.
     * The error argument contains error information about the failure.
     */
    fun onAdFailedToLoad(error: AdError?)
}
