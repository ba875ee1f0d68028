package com.velvovik.adapters

import com.unity3d.ads.UnityAds
import com.velvovik.adapters.unity.UnityBannerAgent
import com.velvovik.adapters.unity.UnityInterstitialAgent
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationBannerAgent
import com.velvovik.sdk.mediation.MediationInfo

/**
 * Adapter for Unity Ads. The placement ids come from the provider settings.
 */
class UnityAdsAdapter : MediationAdapter("Unity") {

    override fun getVersionAndVerify(): String = UnityAds.getVersion()

    override fun getRequiredVersion(): String = ""

    override fun initMain() {
        onInitialized(true, "")
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return UnityBannerAgent(info.readSettings().getString("banner_Id"))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return UnityInterstitialAgent(info.readSettings().getString("inter_Id"))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return UnityInterstitialAgent(info.readSettings().getString("reward_Id"))
    }
}
