/*
 * Runs an InMobi banner through a bid phase and a content phase. startBidding builds the banner
 * with refresh off, this agent as listener and the agent's layout params, then preloads it. A
 * fetched bid or an early failure goes to the InMobiBiddingUnit, and after the auction requestAd
 * loads the preloaded content. Disposal destroys the banner on the main thread and clears the
 * reference.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.velvovik.sdk.mediation.MediationBannerAgent

/**
 * Banner agent: the bid is fetched by startBidding, the ad content by the request that follows
 * a won auction.
 */
internal class InMobiStarterAgent(
    private val placementId: Long,
    private val unit: InMobiBiddingUnit
) : MediationBannerAgent(), InMobiBiddingUnit.BidStarter, BannerAdEventListener {

    private var banner: InMobiBanner? = null

    override fun getView() = banner

    override fun startBidding(context: Context, unit: InMobiBiddingUnit) {
        val banner = InMobiBanner(context, placementId)
        banner.setEnableAutoRefresh(false)
        banner.setListener(this)
        banner.layoutParams = createLayoutParams()
        this.banner = banner
        banner.preloadManager.preload()
    }

    override fun requestAd() {
        // Needs startBidding first and no disposeAd since, or the !! throws.
        banner!!.preloadManager.load()
    }

    override fun disposeAd() {
        super.disposeAd()
        // The banner is handed over before the field is cleared, so onDestroyMainThread still gets
        // it to destroy.
        destroyMainThread(banner)
        banner = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? InMobiBanner)?.destroy()
    }

    override fun onAdFetchSuccessful(ad: InMobiBanner, info: AdMetaInfo) {
        unit.onBidSuccess(this, info)
    }

    override fun onAdLoadSucceeded(ad: InMobiBanner, info: AdMetaInfo) {
        onAdLoaded()
    }

    override fun onAdLoadFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
        // Status 2 means the content request runs; before it the failure is the bid's.
        if (statusCode == 2) onAdFailedToLoad(status.message, InMobiUtils.toBiddingError(status).code)
        else unit.onBidFailure(this, status)
    }

    override fun onAdClicked(ad: InMobiBanner, params: MutableMap<Any, Any>?) {
        onAdClicked()
    }
}
