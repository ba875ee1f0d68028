/*
 * Loads a Vungle banner for one placement and places it in a FrameLayout that becomes the agent's
 * view. Loading runs in two stages: onRequestMainThread calls Banners.loadBanner, and the onAdLoad
 * callback fetches the VungleBanner, records this agent in a per-placement cache of weak
 * references and reports the load. pendingRender holds back drawing until resume adds the banner
 * to the container. Through the cache, a new agent refuses to load while another agent's banner
 * for the same placement has no recorded impression, and destroys that banner once it has one.
 */
package com.velvovik.adapters.vungle

import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.sdk.AdError
import com.velvovik.sdk.mediation.MediationBannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal class VungleBannerAgent(
    private val placement: String,
    private val markup: String?
) : MediationBannerAgent(), LoadAdCallback, PlayAdCallback {

    private var container: FrameLayout? = null

    private var banner: VungleBanner? = null
    private var pendingRender = false
    /**
     * Set by impressionComplete and reset whenever a new banner is stored. Other agents read it
     * through the cache to decide whether this banner may be replaced.
     */
    private val impressionRecorded = AtomicBoolean(false)
    private var creativeId: String? = placement

    private fun createAdConfig(): BannerAdConfig {
        // sizeId 2 picks MREC, 1 picks leaderboard, and any other value picks the standard banner.
        val size = when (sizeId) {
            2 -> AdConfig.AdSize.VUNGLE_MREC
            1 -> AdConfig.AdSize.BANNER_LEADERBOARD
            else -> AdConfig.AdSize.BANNER
        }
        return BannerAdConfig(size)
    }

    fun setContainer(value: FrameLayout?) {
        container = value
    }

    fun setCreativeId(value: String?) {
        creativeId = value
    }

    override fun getView() = container

    override fun creativeId(id: String?) {
        setCreativeId(id)
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(banner)
        banner = null
    }

    override fun getCreativeIdentifier() = creativeId

    override fun getVersionInfo(): String = "6.12.1"

    override fun impressionComplete() {
        impressionRecorded.set(true)
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && banner != null
    }

    override fun onAdClick(id: String?) {
        if (id == placement) {
            onAdClicked()
        }
    }

    override fun onAdEnd(id: String?) { }

    override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) { }

    override fun onAdLeftApplication(id: String?) { }

    override fun onAdLoad(id: String?) {
        if (id != placement) {
            warning("Loaded wrong Ad format placement: $id")
            return
        }
        // A cached agent for this placement blocks the load until its banner has recorded an
        // impression. After that, its banner is destroyed and the cache entry is cleared so this
        // agent can take its place.
        val duplicate = VungleAgentUtils.getAgentCache()[placement]?.get()
        if (duplicate != null) {
            if (!duplicate.impressionRecorded.get()) {
                VungleAgentUtils.handleLoadError(this, VungleException(8))
                return
            }
            val banner = duplicate.banner
            if (banner != null) {
                banner.destroyAd()
            } else {
                warning("Banner is presented but instance is null")
            }
            VungleAgentUtils.getAgentCache()[placement] = null
        }

        // Set before getBanner because a VungleException routed through onError clears it. The
        // check after the try then skips storing a banner whose fetch failed.
        pendingRender = true
        var ad: VungleBanner? = null
        try {
            ad = Banners.getBanner(placement, markup, createAdConfig(), this)
        } catch (e: VungleException) {
            onError(placement, e)
        } catch (e: Throwable) {
            pendingRender = false
            onAdFailedToLoad("$e", AdError.CODE_INTERNAL_ERROR)
        }
        if (ad != null && pendingRender) {
            banner = ad
            ad.disableLifeCycleManagement(true)
            VungleAgentUtils.getAgentCache()[placement] = WeakReference(this)
            impressionRecorded.set(false)

            val placeholder = FrameLayout(context)
            placeholder.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setContainer(placeholder)
            onAdLoaded()
        }
    }

    override fun onAdRewarded(id: String?) { }

    override fun onAdStart(id: String?) { }

    override fun onAdViewed(id: String?) { }

    /**
     * Only the agent that currently owns the cache entry clears it and destroys the banner, so an
     * agent already replaced in the cache leaves the newer entry alone. The container is emptied
     * in every case.
     */
    override fun onDestroyMainThread(target: Any) {
        val duplicate = VungleAgentUtils.getAgentCache()[placement]
        if (duplicate?.get() == this) {
            VungleAgentUtils.getAgentCache()[placement] = null
            if (target is VungleBanner) {
                target.destroyAd()
            }
        }
        getView()?.removeAllViews()
        setContainer(null)
    }

    override fun onError(id: String?, exception: VungleException?) {
        if (id == placement) {
            pendingRender = false
            VungleAgentUtils.handleLoadError(this, exception)
        }
    }

    override fun onRequestMainThread() {
        val duplicate = VungleAgentUtils.getAgentCache()[placement]?.get()
        // Applies the same rule as onAdLoad: a cached agent whose banner has no impression yet
        // makes this request fail at once.
        if (duplicate == null || duplicate.impressionRecorded.get()) {
            Banners.loadBanner(placement, markup, createAdConfig(), this)
        } else {
            VungleAgentUtils.handleLoadError(this, VungleException(8))
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun resume() {
        super.resume()
        val ad = banner
        // Runs once per loaded banner, because pendingRender is cleared after the banner is
        // attached to the container and rendered.
        if (ad != null && pendingRender) {
            val container = getView()!!
            ad.setAdVisibility(true)
            container.addView(ad)
            ad.renderAd()
            pendingRender = false
        }
    }
}
