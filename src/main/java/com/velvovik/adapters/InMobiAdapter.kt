/*
 * Connects InMobi to the mediation framework: reads the account id, starts the SDK with it and
 * reports the result, then builds one bidding unit per request from the placement numbers in the
 * settings.
 */
package com.velvovik.adapters

import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import com.velvovik.adapters.inmobi.InMobiBiddingUnit
import com.velvovik.adapters.inmobi.InMobiOrtbBiddingUnit
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.bidding.BiddingUnit
import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationInfo

/**
 * Adapter for InMobi. Its ads come only through bidding units: a native banner bids over
 * OpenRTB, every other format through the SDK.
 * Settings: accountId, banner_Id, inter_Id, reward_Id (placement numbers), isNative (banner).
 */
class InMobiAdapter : MediationAdapter("InMobi"), SdkInitializationListener {

    override fun getVersionAndVerify(): String = InMobiSdk.getVersion()

    override fun getRequiredVersion() = "10.1.4"

    override fun prepareSettings(info: MediationInfo) {
        // Only an empty appID is filled from accountId; a value set earlier is kept.
        if (appID.isEmpty()) appID = info.readSettings().optString("accountId", "")
    }

    override fun initMain() {
        InMobiSdk.init(getContextService().context, appID, null, this)
    }

    override fun onInitializationComplete(error: Error?) {
        // A null error means success; a failure passes its message, or an empty string when there
        // is none.
        onInitialized(error == null, error?.message ?: "")
    }

    override fun initBidding(adType: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        val settings = info.readSettings()
        val placementId = when (adType) {
            1 -> settings.optLong("banner_Id")
            2 -> settings.optLong("inter_Id")
            4 -> settings.optLong("reward_Id")
            else -> 0L
        }
        // Ad types other than 1, 2 and 4, and placements that resolve to 0, give no unit. For
        // example adType 2 with inter_Id 123 yields InMobiBiddingUnit(2, info, 123).
        if (placementId == 0L) return null
        val isNative = settings.optBoolean("isNative")
        // isNative is read for every type but only changes the result for adType 1.
        return if (adType == 1 && isNative) {
            InMobiOrtbBiddingUnit(adType, info, placementId, appID, size, true)
        } else {
            InMobiBiddingUnit(adType, info, placementId)
        }
    }
}
