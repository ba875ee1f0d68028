/*
 * Runs an InMobi interstitial or rewarded ad in two phases. startBidding creates the ad and
 * preloads it, and a fetched bid or an early failure goes to the InMobiBiddingUnit. After the
 * auction, requestAd loads the preloaded ad. From then on, load results, display, clicks, rewards
 * and dismissal are reported on the agent itself.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.velvovik.sdk.mediation.MediationAgent

/**
 * Interstitial and rewarded agent: the bid is fetched by startBidding, the ad content by the
 * request that follows a won auction.
 */
internal class InMobiBidAgent(
    private val placementId: Long,
    private val unit: InMobiBiddingUnit
) : MediationAgent(), InMobiBiddingUnit.BidStarter, InterstitialAdEventListener {

    private var ad: InMobiInterstitial? = null

    override fun startBidding(context: Context, unit: InMobiBiddingUnit) {
        val ad = InMobiInterstitial(context, placementId, this)
        this.ad = ad
        ad.preloadManager.preload()
    }

    override fun requestAd() {
        // Needs startBidding to have run and no disposeAd since, or the !! throws.
        ad!!.preloadManager.load()
    }

    override fun showAd() {
        ad!!.show()
    }

    override fun disposeAd() {
        super.disposeAd()
        // Once the ad is dropped, a later requestAd or showAd throws.
        ad = null
    }

    override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
        // The fetched bid's meta info goes to the unit, not to this agent's own callbacks.
        unit.onBidSuccess(this, info)
    }

    override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
        onAdLoaded()
    }

    override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
        // Status 2 means the content request runs; before it the failure is the bid's.
        if (statusCode == 2) onAdFailedToLoad(status.message, InMobiUtils.toBiddingError(status).code)
        else unit.onBidFailure(this, status)
    }

    override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
        onAdShown()
    }

    override fun onAdClicked(ad: InMobiInterstitial, params: MutableMap<Any, Any>?) {
        onAdClicked()
    }

    override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: MutableMap<Any, Any>?) {
        // An unlocked reward is reported as completion.
        onAdCompleted()
    }

    override fun onAdDismissed(ad: InMobiInterstitial) {
        onAdClosed()
    }
}
