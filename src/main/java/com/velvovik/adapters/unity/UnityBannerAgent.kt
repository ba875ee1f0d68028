/*
 * Wraps a Unity Ads BannerView as a mediation banner. requestAd moves to the main thread, where
 * onRequestMainThread builds the view at the agent's size, sets this agent as its listener and
 * loads it. The BannerView callbacks are then forwarded as loaded, clicked or failed events. The
 * banner field holds the live view, and both failure and disposal destroy it through
 * destroyMainThread and clear the field, so getView returns null afterwards.
 */
package com.velvovik.adapters.unity

import com.velvovik.sdk.AdError
import com.velvovik.sdk.mediation.MediationBannerAgent
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

internal class UnityBannerAgent(
    private val placement: String
) : MediationBannerAgent(), BannerView.IListener {

    private var banner: BannerView? = null

    override fun getView() = banner

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(getView())
        banner = null
    }

    override fun getCreativeIdentifier(): String = placement

    override fun getVersionInfo(): String = UnityAds.getVersion()

    override fun onBannerClick(view: BannerView?) {
        onAdClicked()
    }

    /**
     * Drops the failed view before reporting, so getView never hands out a half-loaded banner. A
     * missing errorInfo counts as an internal error, and NO_FILL is the only code mapped to a
     * no-fill result.
     */
    override fun onBannerFailedToLoad(
        view: BannerView?,
        errorInfo: BannerErrorInfo?
    ) {
        destroyMainThread(getView())
        banner = null
        if (errorInfo == null) {
            onAdFailedToLoad("Unknown error", AdError.CODE_INTERNAL_ERROR)
        } else if (errorInfo.errorCode == BannerErrorCode.NO_FILL) {
            onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
        } else {
            onAdFailedToLoad(errorInfo.errorMessage, AdError.CODE_INTERNAL_ERROR)
        }
    }

    override fun onBannerLoaded(view: BannerView?) {
        onAdLoaded()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is BannerView) {
            target.destroy()
        }
    }

    override fun onRequestMainThread() {
        val ad = BannerView(findActivity(), placement, UnityBannerSize(size.width, size.height))
        banner = ad
        ad.listener = this
        ad.load()
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onBannerLeftApplication(view: BannerView?) { }
}
