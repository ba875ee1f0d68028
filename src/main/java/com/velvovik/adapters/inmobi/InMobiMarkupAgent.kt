/*
 * Shows a won InMobi bid as a banner. requestAd asks for the main thread, where a banner is built
 * for the placement and loaded from the markup bytes. Load results and clicks go to the agent, and
 * disposal destroys the banner on the main thread.
 */
package com.velvovik.adapters.inmobi

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.velvovik.sdk.mediation.MediationBannerAgent

/**
 * Banner agent that renders the markup of a won OpenRTB bid.
 */
internal class InMobiMarkupAgent(
    private val placementId: Long,
    private val markup: String
) : MediationBannerAgent(), BannerAdEventListener {

    private var banner: InMobiBanner? = null

    override fun getView() = banner

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val banner = InMobiBanner(context, placementId)
        // Auto refresh is off, so the banner keeps showing this markup.
        banner.setEnableAutoRefresh(false)
        banner.setListener(this)
        banner.layoutParams = createLayoutParams()
        // Stored before load so getView already returns it when load callbacks arrive.
        this.banner = banner
        banner.load(markup.toByteArray())
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(banner)
        banner = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? InMobiBanner)?.destroy()
    }

    /**
     * There is no bid phase here, so fetch events are ignored.
     */
    override fun onAdFetchSuccessful(ad: InMobiBanner, info: AdMetaInfo) {}

    override fun onAdLoadSucceeded(ad: InMobiBanner, info: AdMetaInfo) {
        onAdLoaded()
    }

    override fun onAdLoadFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
        onAdFailedToLoad(status.message, InMobiUtils.toBiddingError(status).code)
    }

    override fun onAdClicked(ad: InMobiBanner, params: MutableMap<Any, Any>?) {
        onAdClicked()
    }
}
