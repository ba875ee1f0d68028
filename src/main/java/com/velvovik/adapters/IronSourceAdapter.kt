package com.velvovik.adapters

import com.ironsource.mediationsdk.utils.IronSourceUtils
import com.velvovik.adapters.ironsource.IronSourceInterstitialAgent
import com.velvovik.adapters.ironsource.IronSourceRewardedAgent
import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationInfo

/**
 * Adapter for IronSource interstitial and rewarded ads.
 */
class IronSourceAdapter : MediationAdapter("IronSource") {

    override fun getVersionAndVerify(): String = IronSourceUtils.getSDKVersion()

    override fun getRequiredVersion(): String = ""

    override fun initMain() {
        onInitialized(true, "")
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return IronSourceInterstitialAgent()
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return IronSourceRewardedAgent()
    }
}
