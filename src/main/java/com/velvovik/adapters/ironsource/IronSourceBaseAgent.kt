/*
 * Bridges the IronSource LevelPlay SDK callbacks into the MediationAgent lifecycle that the
 * rewarded and interstitial subclasses share. The agent registers itself as the SDK listener. Load
 * callbacks store the latest AdInfo and report load success or failure, and show callbacks report
 * shown, clicked, rewarded and closed events. The stored adInfo feeds the creative identifier and
 * the impression revenue reports. The impression listener that subclasses add just before showing
 * is removed again on close or show failure.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationInfo
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

internal abstract class IronSourceBaseAgent : MediationAgent(),
    LevelPlayRewardedVideoManualListener, LevelPlayInterstitialListener,
    IronSourceAdHolder, ImpressionDataListener {

    override var adInfo: AdInfo? = null
    override var mediationInfo: MediationInfo? = null

    init {
        isWaitForPayments = true
    }

    override fun disposeAd() {
        super.disposeAd()
        // Clears the stored AdInfo after base disposal so the creative identifier and revenue
        // reports stop using the disposed ad's data.
        adInfo = null
    }

    override fun getCreativeIdentifier(): String? {
        return adInfo?.auctionId
    }

    override val identifier: String get() {
        // Falls back to the base identifier when no mediation info has been assigned.
        return mediationInfo?.identifier ?: super.identifier
    }

    override val network: String get() {
        return mediationInfo?.net ?: "IronSource"
    }

    override fun getVersionInfo(): String {
        return IronSourceUtils.getSDKVersion()
    }

    override fun onAdClicked(adInfo: AdInfo?) {
        onAdClicked()
    }

    override fun onAdClicked(placement: Placement?, adInfo: AdInfo?) {
        onAdClicked()
    }

    override fun onAdClosed(adInfo: AdInfo?) {
        // Unregisters the impression listener added in showAd, so this closed agent no longer gets
        // revenue callbacks for later impressions.
        IronSource.removeImpressionDataListener(this)
        onAdClosed()
    }

    override fun onAdLoadFailed(error: IronSourceError?) {
        reportLoadError(error)
    }

    override fun onAdOpened(adInfo: AdInfo?) {
        // Replaces the load-time AdInfo with the one reported on open, so revenue reported
        // afterwards is paired with it.
        this.adInfo = adInfo
        onAdShown()
    }

    override fun onAdReady(adInfo: AdInfo?) {
        this.adInfo = adInfo
        onAdLoaded()
    }

    override fun onAdRewarded(placement: Placement?, adInfo: AdInfo?) {
        onAdCompleted()
    }

    override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?) {
        IronSource.removeImpressionDataListener(this)
        // Uses a fixed message when the SDK supplies no error or no message.
        showFailed(error?.errorMessage ?: "Empty error")
    }

    override fun onAdShowSucceeded(adInfo: AdInfo?) {
    }

    override fun onImpressionSuccess(data: ImpressionData) {
        reportImpressionRevenue(data, adInfo)
    }

}
