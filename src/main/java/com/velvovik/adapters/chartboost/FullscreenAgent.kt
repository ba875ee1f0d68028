/*
 * Common base for Chartboost full-screen formats. Subclasses supply the ad object through
 * createAd. This class caches and shows that ad, and turns Chartboost's callbacks into mediation
 * events: a load error goes to reportLoadFailure, an impression to onAdShown, a click to
 * onAdClicked and a dismiss to onAdClosed. Most overrides are final, so subclasses add only
 * createAd and their format's own callbacks.
 */
package com.velvovik.adapters.chartboost

import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ads.Ad
import com.chartboost.sdk.callbacks.DismissibleAdCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.velvovik.sdk.mediation.MediationAgent

abstract class FullscreenAgent : MediationAgent(), DismissibleAdCallback {

    /**
     * Holds the ad from the latest requestAd until disposeAd clears it.
     */
    private var ad: Ad? = null
    private var creativeIdentifier: String? = null
    override fun getCreativeIdentifier() = creativeIdentifier

    protected abstract fun createAd(): Ad

    override fun getVersionInfo(): String
        = Chartboost.getSDKVersion()

    /**
     * Needs both the base cache state and a held ad, so it returns false after disposeAd.
     */
    final override fun isAdCached(): Boolean {
        return super.isAdCached() && ad != null
    }

    /**
     * Each call makes a new ad through createAd. An already-cached ad reports its load at once;
     * otherwise the result comes in onAdLoaded.
     */
    override fun requestAd() {
        val ad = createAd()
        if (ad.isCached()) {
            this.ad = ad
            onAdLoaded()
        } else {
            ad.cache()
            this.ad = ad
        }
    }

    final override fun disposeAd() {
        super.disposeAd()
        ad?.clearCache()
        ad = null
    }

    /**
     * The local copy makes the null check and isCached apply to the same ad. A missing or uncached
     * ad fails with "Ad not ready" and show is not called.
     */
    final override fun showAd() {
        val ad = ad
        if (ad != null && ad.isCached()) {
            ad.show()
        } else {
            showFailed("Ad not ready")
        }
    }

    final override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        reportLoadFailure(error)
    }

    /**
     * The impression, not the show callback, is what reports the ad as shown. When adID is null,
     * the ad's location becomes the creative identifier.
     */
    final override fun onImpressionRecorded(event: ImpressionEvent) {
        creativeIdentifier = event.adID ?: event.ad.location
        onAdShown()
    }

    final override fun onAdRequestedToShow(event: ShowEvent) {
    }

    /**
     * Only show failures are acted on; a successful show is reported later, at the impression.
     */
    final override fun onAdShown(event: ShowEvent, error: ShowError?) {
        if (error != null) {
            showFailed(error.code.name + " " + error.exception)
        }
    }

    final override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        if (error == null) {
            onAdClicked()
        } else {
            warning("Ad click failed: " + error.code.name)
        }
    }

    final override fun onAdDismiss(event: DismissEvent) {
        onAdClosed()
    }
}
