package com.velvovik.adapters.vungle

import android.view.View
import com.velvovik.basement.CASHandler
import com.velvovik.sdk.AdError
import com.velvovik.sdk.mediation.MediationBannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.NativeAd
import com.vungle.warren.NativeAdListener
import com.vungle.warren.error.VungleException

/**
 * Banner agent that shows a Vungle native ad as a view built from VungleNativeAdContent.
 */
internal class VungleNativeBannerAgent(
    private val placement: String,
    private val markup: String?
) : MediationBannerAgent(), NativeAdListener {

    /**
     * getView returns this field. It holds the view built from the loaded native content.
     */
    private var view: View? = null
    private var nativeContent: VungleNativeAdContent? = null
    private var creativeId: String? = null

    fun setView(value: View?) {
        view = value
    }

    fun setCreativeId(value: String?) {
        creativeId = value
    }

    override fun creativeId(id: String?) {
        setCreativeId(id)
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(nativeContent)
        nativeContent = null
        setView(null)
    }

    override fun getCreativeIdentifier() = creativeId

    override fun getVersionInfo(): String = "6.12.1"

    override fun getView() = view

    override fun onAdClick(id: String?) {
        onAdClicked()
    }

    override fun onAdImpression(id: String?) {
        onAdShown()
    }

    override fun onAdLeftApplication(id: String?) { }

    override fun onAdLoadError(id: String?, cause: VungleException?) {
        VungleAgentUtils.handleLoadError(this, cause)
    }

    /**
     * Play errors are reported through the same load-error path as load errors.
     */
    override fun onAdPlayError(id: String?, cause: VungleException?) {
        VungleAgentUtils.handleLoadError(this, cause)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Native content is destroyed here in addition to the base handling.
        if (target is VungleNativeAdContent) {
            target.destroy()
        }
    }

    override fun onNativeAdLoaded(ad: NativeAd?) {
        if (ad == null) {
            onAdFailedToLoad(AdError.CODE_NO_FILL)
            return
        }
        // Build the native content on the main thread after a short delay
        CASHandler.main(10) { loadNativeAd(ad, this) }
    }

    // loadAdToView reports the load before loadNativeAd stores the view, so the report waits on
    // the main thread until the view is stored. A delay of 1 ms queues it even on the main
    // thread, where a delay of 0 would run it at once.
    override fun onAdLoaded() {
        CASHandler.main(1) { super.onAdLoaded() }
    }

    private fun loadNativeAd(ad: NativeAd, agent: VungleNativeBannerAgent) {
        val content = VungleNativeAdContent(ad, agent.context)
        // The view is built at the agent's banner size.
        val view = content.loadAdToView(agent, agent.size)
        agent.setView(view)
        // disposeAd destroys nativeContent, so it is stored only when a view was produced.
        if (agent.view != null) {
            agent.nativeContent = content
        }
    }

    override fun requestAd() {
        // A new NativeAd is created for each request. The result arrives through onNativeAdLoaded
        // or onAdLoadError.
        NativeAd(context, placement).loadAd(AdConfig(), markup, this)
    }
}
