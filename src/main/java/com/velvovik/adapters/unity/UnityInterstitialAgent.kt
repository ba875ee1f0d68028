/*
 * Loads and shows a Unity Ads full-screen ad for one placement, with this agent acting as both
 * load and show listener. requestAd moves to the main thread to call UnityAds.load, and the load
 * callbacks become onAdLoaded or onAdFailedToLoad. showAd reports the ad as shown before handing
 * the activity to UnityAds.show. Show completion always closes the ad, and it first reports
 * completion only for the COMPLETED state.
 */
package com.velvovik.adapters.unity

import com.velvovik.sdk.AdError
import com.velvovik.sdk.mediation.MediationAgent
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

internal class UnityInterstitialAgent(
        private val placementId: String
) : MediationAgent(), IUnityAdsLoadListener, IUnityAdsShowListener {

    override fun getCreativeIdentifier(): String = placementId

    override fun getVersionInfo(): String = UnityAds.getVersion()

    override fun onRequestMainThread() {
        UnityAds.load(placementId, this)
    }

    override fun onUnityAdsAdLoaded(placementId: String?) {
        onAdLoaded()
    }

    /**
     * Maps each load error to an error code. A third argument is passed only for invalid argument,
     * failed initialization and timeout, as 360, 120 and 10 respectively. Every other error, null
     * included, becomes an internal error carrying the SDK's message.
     */
    override fun onUnityAdsFailedToLoad(
        placementId: String?,
        error: UnityAds.UnityAdsLoadError?,
        message: String?
    ) {
        if (error == UnityAds.UnityAdsLoadError.NO_FILL)
            onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
        else if (error == UnityAds.UnityAdsLoadError.INVALID_ARGUMENT)
            onAdFailedToLoad(message, AdError.CODE_CONFIGURATION_ERROR, 360f)
        else if (error == UnityAds.UnityAdsLoadError.INITIALIZE_FAILED)
            onAdFailedToLoad("Unity not initialized", AdError.CODE_INTERNAL_ERROR, 120f)
        else if (error == UnityAds.UnityAdsLoadError.TIMEOUT)
            onAdFailedToLoad("No connection", AdError.CODE_NO_CONNECTION, 10f)
        else onAdFailedToLoad(message, AdError.CODE_INTERNAL_ERROR)
    }

    override fun onUnityAdsShowClick(placementId: String?) {
        onAdClicked()
    }

    override fun onUnityAdsShowComplete(
        placementId: String?,
        state: UnityAds.UnityAdsShowCompletionState?
    ) {
        if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
            onAdCompleted()
        }
        onAdClosed()
    }

    override fun onUnityAdsShowFailure(
        placementId: String?,
        error: UnityAds.UnityAdsShowError?,
        message: String?
    ) {
        // Only failures for this placement that carry both an error and a message can reach
        // showFailed. Timeout, internal errors and messages containing the show-invocation timeout
        // text are not reported.
        if (placementId == this.placementId && error != null && message != null) {
            if (error != UnityAds.UnityAdsShowError.TIMEOUT
                && error != UnityAds.UnityAdsShowError.INTERNAL_ERROR
                && message.indexOf("Show Invocation Timeout") < 0
            )
                showFailed(error.name + " " + message)
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    /**
     * Throws instead of showing into an activity that is already finishing.
     */
    override fun showAd() {
        val activity = findActivity()
        if (activity.isFinishing) {
            throw Exception("Target activity is finishing")
        }
        onAdShown()
        UnityAds.show(activity, placementId, this)
    }

    override fun onUnityAdsShowStart(placementId: String?) { }
}
