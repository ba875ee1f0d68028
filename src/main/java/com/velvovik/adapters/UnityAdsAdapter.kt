/*
 * Connects Unity Ads to the mediation framework: reads the game id, starts the SDK and reports
 * completion or failure, then builds banner, interstitial and rewarded agents from placement ids
 * in the settings.
 */
package com.velvovik.adapters

import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.velvovik.adapters.unity.UnityBannerAgent
import com.velvovik.adapters.unity.UnityInterstitialAgent
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationBannerAgent
import com.velvovik.sdk.mediation.MediationInfo

/**
 * Adapter for Unity Ads. The game id (appId) and the placement ids come from the provider settings.
 */
class UnityAdsAdapter : MediationAdapter("Unity"), IUnityAdsInitializationListener {

    override fun getVersionAndVerify(): String = UnityAds.getVersion()

    override fun getRequiredVersion(): String = ""

    override fun prepareSettings(info: MediationInfo) {
        // appID is only filled while it is empty.
        if (appID.isEmpty()) appID = info.readSettings().optString("appId", "")
    }

    override fun initMain() {
        UnityAds.initialize(getContextService().context, appID, this)
    }

    override fun onInitializationComplete() {
        onInitialized(true, "")
    }

    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
        // The error enum is dropped; only the message is passed, or an empty string when it is
        // null.
        onInitialized(false, message ?: "")
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // The requested size isn't passed on to the banner agent.
        return UnityBannerAgent(info.readSettings().getString("banner_Id"))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return UnityInterstitialAgent(info.readSettings().getString("inter_Id"))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        // Rewarded ads share the interstitial agent class and differ only in placement.
        return UnityInterstitialAgent(info.readSettings().getString("reward_Id"))
    }
}
