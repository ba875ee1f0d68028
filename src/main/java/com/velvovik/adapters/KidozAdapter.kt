/*
 * Connects Kidoz to the mediation framework: reads the app id, starts the SDK and turns its
 * success and error events into one initialization report, then supplies agents for banners,
 * interstitials and rewarded video.
 */
package com.velvovik.adapters

import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.a_2
import com.kidoz.sdk.api.interfaces.SDKEventListener
import com.velvovik.adapters.kidoz.KidozBannerAgent
import com.velvovik.adapters.kidoz.KidozInterstitialAgent
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationBannerAgent
import com.velvovik.sdk.mediation.MediationInfo

/**
 * Adapter for Kidoz banner, interstitial and rewarded video ads. The app id (appId) comes from the
 * provider settings.
 */
class KidozAdapter : MediationAdapter("Kidoz"), SDKEventListener {

    override fun getVersionAndVerify(): String = KidozSDK.getSDKVersion()

    override fun getRequiredVersion(): String = ""

    override fun prepareSettings(info: MediationInfo) {
        // A non-empty appID set before this call is kept.
        if (appID.isEmpty()) appID = info.readSettings().optString("appId", "")
    }

    override fun initMain() {
        KidozSDK.initialize(getContextService().context, appID, this)
    }

    override fun onInitSuccess() {
        onInitialized(true, "")
    }

    override fun onInitError(error: String?) {
        // A null error message is reported as an empty string.
        onInitialized(false, error ?: "")
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Neither the settings nor the requested size reach the banner agent.
        return KidozBannerAgent()
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return KidozInterstitialAgent(a_2.a_3.INTERSTITIAL)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        // Rewarded video reuses the interstitial agent class; only the a_2.a_3 value passed to it
        // differs.
        return KidozInterstitialAgent(a_2.a_3.REWARDED_VIDEO)
    }
}
