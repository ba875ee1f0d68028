package com.velvovik.adapters

import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.a_2
import com.velvovik.adapters.kidoz.KidozBannerAgent
import com.velvovik.adapters.kidoz.KidozInterstitialAgent
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationBannerAgent
import com.velvovik.sdk.mediation.MediationInfo

/**
 * Adapter for Kidoz banner, interstitial and rewarded video ads.
 */
class KidozAdapter : MediationAdapter("Kidoz") {

    override fun getVersionAndVerify(): String = KidozSDK.getSDKVersion()

    override fun getRequiredVersion(): String = ""

    override fun initMain() {
        onInitialized(true, "")
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return KidozBannerAgent()
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return KidozInterstitialAgent(a_2.a_3.INTERSTITIAL)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return KidozInterstitialAgent(a_2.a_3.REWARDED_VIDEO)
    }
}
