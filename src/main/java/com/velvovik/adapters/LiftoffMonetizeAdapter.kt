/*
 * Connects Vungle to the mediation framework. The app id is read from the settings, and
 * Vungle.init reports back through onSuccess or onError. The framework then gets a bidding unit
 * when an endpoint is configured, or else waterfall agents built from the placement ids. The SDK
 * version is read from Vungle's BuildConfig and is also passed into each bid.
 */
package com.velvovik.adapters

import com.velvovik.adapters.vungle.VungleBannerAgent
import com.velvovik.adapters.vungle.VungleBiddingUnit
import com.velvovik.adapters.vungle.VungleInterstitialAgent
import com.velvovik.adapters.vungle.VungleNativeBannerAgent
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.bidding.BiddingUnit
import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationBannerAgent
import com.velvovik.sdk.mediation.MediationInfo
import com.vungle.warren.InitCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

/**
 * Adapter for Vungle (Liftoff Monetize): bidding units with an endpoint, else waterfall agents.
 * Settings: appId, publisherId, endPointId, banner_Id, inter_Id, reward_Id, isNative (banner).
 */
class LiftoffMonetizeAdapter : MediationAdapter("Vungle"), InitCallback {

    /**
     * The class and field are named as strings for getConstValue, so this class never refers to
     * Vungle's BuildConfig directly.
     */
    override fun getVersionAndVerify() = getConstValue("com.vungle.warren.BuildConfig", "VERSION_NAME")

    override fun getRequiredVersion() = "6.12.1"

    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty()) appID = info.readSettings().optString("appId", "")
    }

    override fun initMain() {
        Vungle.init(appID, getContextService().context, this)
    }

    override fun onSuccess() {
        onInitialized(true, "")
    }

    override fun onError(exception: VungleException) {
        // An exception without a localized message reports an empty string.
        onInitialized(false, exception.localizedMessage ?: "")
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        val settings = info.readSettings()
        val placement = settings.getString("banner_Id")
        // isNative picks the native banner agent, otherwise the standard one; both get the same
        // placement.
        return if (settings.optBoolean("isNative")) VungleNativeBannerAgent(placement, null)
        else VungleBannerAgent(placement, null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return VungleInterstitialAgent(info.readSettings().getString("inter_Id"), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        // Rewarded ads use the interstitial agent class with the reward placement.
        return VungleInterstitialAgent(info.readSettings().getString("reward_Id"), null)
    }

    /** Bids only when the settings name an endpoint; otherwise the network stays in the waterfall. */
    override fun initBidding(adType: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        val settings = info.readSettings()
        val endPointId = settings.optString("endPointId")
        val placement = when (adType) {
            1 -> settings.optString("banner_Id")
            2 -> settings.optString("inter_Id")
            4 -> settings.optString("reward_Id")
            else -> ""
        }
        // Both ids must be non-empty. For example adType 2 with endPointId set but an empty
        // inter_Id returns null; so does any adType other than 1, 2 or 4.
        if (endPointId.isEmpty() || placement.isEmpty()) return null
        // isNative is passed for every ad type, not only banners.
        return VungleBiddingUnit(
            adType, info, placement, appID, settings.optString("publisherId"), endPointId,
            getVersionAndVerify(), settings.optBoolean("isNative")
        )
    }
}
