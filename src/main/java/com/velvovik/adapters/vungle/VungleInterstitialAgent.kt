/*
 * Loads and plays a Vungle full-screen ad for one placement, forwarding load and play callbacks to
 * the mediation events only when their id matches this placement. requestAd reports a load at once
 * when Vungle.canPlayAd already returns true; otherwise it starts Vungle.loadAd. showAd checks
 * canPlayAd again and fails with a message instead of playing.
 */
package com.velvovik.adapters.vungle

import com.velvovik.sdk.mediation.MediationAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

internal class VungleInterstitialAgent(
    private val placement: String,
    private val markup: String?
) : MediationAgent(), LoadAdCallback, PlayAdCallback {

    private var creativeId: String? = placement

    fun setCreativeId(value: String?) {
        creativeId = value
    }

    override fun creativeId(id: String?) {
        setCreativeId(id)
    }

    override fun getCreativeIdentifier() = creativeId

    override fun getVersionInfo(): String = "6.12.1"

    override fun onAdClick(id: String?) {
        if (id == placement) {
            onAdClicked()
        }
    }

    /**
     * The single-argument onAdEnd is the one that closes the ad; the three-argument overload is
     * empty.
     */
    override fun onAdEnd(id: String?) {
        if (id == placement) {
            onAdClosed()
        }
    }

    override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) { }

    override fun onAdLeftApplication(id: String?) { }

    override fun onAdLoad(id: String?) {
        if (id == placement) {
            onAdLoaded()
        }
    }

    override fun onAdRewarded(id: String?) {
        if (id == placement) {
            onAdCompleted()
        }
    }

    override fun onAdStart(id: String?) {
        if (id == placement) {
            onAdShown()
        }
    }

    override fun onAdViewed(id: String?) { }

    override fun onError(id: String?, cause: VungleException?) {
        if (id == placement)
            VungleAgentUtils.handleLoadError(this, cause)
    }

    override fun requestAd() {
        if (Vungle.canPlayAd(placement, markup)) {
            onAdLoaded()
            return
        }
        Vungle.loadAd(placement, markup, AdConfig(), this)
    }

    override fun showAd() {
        if (!Vungle.canPlayAd(placement, markup)) {
            showFailed("Ad not ready")
            return
        }
        // The mute flag is read from the ad settings at play time, so a change made after loading
        // still applies.
        Vungle.playAd(placement, markup, AdConfig().apply {
            setMuted(getAdSettings().mutedAdSounds)
        }, this)
    }
}
