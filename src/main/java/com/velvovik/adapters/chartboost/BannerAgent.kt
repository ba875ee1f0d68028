/*
 * Wraps a Chartboost Banner as a mediation banner agent. requestAd builds and caches a banner
 * sized from sizeId, and the load result comes either at once or through the onAdLoaded callback.
 * Showing is put off until resume. The showPending and showing flags track whether show was
 * called, so impressionComplete clears only a banner that was shown. The creative identifier
 * follows the latest ad id from cache and impression events, and falls back to the location.
 */
package com.velvovik.adapters.chartboost

import android.view.View
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.callbacks.BannerCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.velvovik.sdk.mediation.MediationBannerAgent

class BannerAgent(
    private val location: String,
    private val mediation: Mediation
) : MediationBannerAgent(), BannerCallback {

    var banner: Banner? = null
    /**
     * Set by each requestAd and used up by the next resume, which is the only place show is
     * called.
     */
    private var showPending = false
    /**
     * True from the show in resume until impressionComplete, so the cache is cleared at most once
     * per show.
     */
    private var showing = false
    private var creativeIdentifier: String? = location
    override fun getCreativeIdentifier() = creativeIdentifier

    override fun getView(): View?
        = banner

    override fun getVersionInfo(): String
        = Chartboost.getSDKVersion()

    /**
     * The size mapping is 1 to LEADERBOARD, 2 to MEDIUM, and any other value, 0 included, to
     * STANDARD. A banner that is already cached reports its load right away; otherwise cache()
     * starts loading and the result arrives in onAdLoaded. The field is set in both cases, so
     * getView returns the new banner.
     */
    override fun requestAd() {
        showPending = true
        val applicationContext = context.applicationContext
        // Map the size id to a Chartboost banner size
        val size = when (sizeId) {
            1 -> Banner.BannerSize.LEADERBOARD
            2 -> Banner.BannerSize.MEDIUM
            else -> Banner.BannerSize.STANDARD
        }
        val banner = Banner(applicationContext, location, size, this, mediation)
        if (banner.isCached()) {
            this.banner = banner
            onAdLoaded()
        } else {
            banner.cache()
            this.banner = banner
        }
    }

    override fun resume() {
        super.resume()
        if (showPending) {
            showPending = false
            showing = true
            banner?.show()
        }
    }

    /**
     * The order matters. The banner is detached first, then impressionComplete runs while the
     * field still holds the banner so its cache can be cleared, and only then is the reference
     * dropped.
     */
    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(banner)
        impressionComplete()
        banner = null
    }

    /**
     * Only a Banner target is detached; any other target is left to the base class alone.
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is Banner) {
            target.detach()
        }
    }

    override fun impressionComplete() {
        if (showing) {
            showing = false
            banner?.clearCache()
        }
    }

    /**
     * The error goes to reportLoadFailure as it is, null included.
     */
    override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        creativeIdentifier = event.adID ?: location
        reportLoadFailure(error)
    }

    override fun onImpressionRecorded(event: ImpressionEvent) {
        creativeIdentifier = event.adID ?: location
    }

    override fun onAdRequestedToShow(event: ShowEvent) {
    }

    /**
     * Show errors only produce a warning and change no state.
     */
    override fun onAdShown(event: ShowEvent, error: ShowError?) {
        if (error != null) {
            warning("Show failed: " + error.code.name)
        }
    }

    /**
     * A failed click is logged and not reported as a click.
     */
    override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        if (error == null) {
            onAdClicked()
        } else {
            warning("Ad Click failed: " + error.code.name)
        }
    }
}
