/*
 * Connects IronSource to the mediation framework: reads the app key, starts the SDK with it,
 * reports success whenever IronSource calls back, then supplies interstitial and rewarded agents.
 */
package com.velvovik.adapters

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.sdk.InitializationListener
import com.ironsource.mediationsdk.utils.IronSourceUtils
import com.velvovik.adapters.ironsource.IronSourceInterstitialAgent
import com.velvovik.adapters.ironsource.IronSourceRewardedAgent
import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationInfo

/**
 * Adapter for IronSource interstitial and rewarded ads. The app key (appId) comes from the provider
 * settings.
 */
class IronSourceAdapter : MediationAdapter("IronSource"), InitializationListener {

    override fun getVersionAndVerify(): String = IronSourceUtils.getSDKVersion()

    override fun getRequiredVersion(): String = ""

    override fun prepareSettings(info: MediationInfo) {
        // Only an empty appID is replaced, so a value set earlier wins.
        if (appID.isEmpty()) appID = info.readSettings().optString("appId", "")
    }

    override fun initMain() {
        IronSource.init(getContextService().context, appID, this)
    }

    override fun onInitializationComplete() {
        onInitialized(true, "")
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // The provider settings aren't read here, and the agents get no placement.
        return IronSourceInterstitialAgent()
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return IronSourceRewardedAgent()
    }
}
