/*
 * Connects Google Mobile Ads to the mediation framework for app-open ads only. The adapter starts
 * the Mobile Ads SDK and, per request, makes a GoogleAppOpenAd that uses the settings string
 * unchanged as its ad unit id. Each GoogleAppOpenAd loads an ad into its field and reports
 * availability from that field. On show it takes the ad out before displaying it, then forwards
 * show, show failure, click and dismiss events to the framework callback.
 */
package com.velvovik.adapters

import android.app.Activity
import android.content.Context
import ads.mediation.NetworkInfo
import ads.mediation.WaterfallUnit
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.velvovik.sdk.AdCallback
import com.velvovik.sdk.AdError
import com.velvovik.sdk.CASAppOpen
import com.velvovik.sdk.LoadAdCallback
import com.velvovik.sdk.mediation.AppOpenAdAdapter
import com.velvovik.sdk.mediation.MediationAdapter

/**
 * Adapter for Google Mobile Ads (AdMob), used for the app-open ad.
 */
class GoogleAdsAdapter : MediationAdapter("AdMob") {

    override fun getVersionAndVerify(): String = MobileAds.getVersion()

    override fun getRequiredVersion() = "22.0.0"

    override fun initMain() {
        MobileAds.initialize(getContextService().context)
        // Success is reported right after initialization starts, without waiting for a completion
        // callback from the SDK.
        onInitialized(true, "")
    }

    override fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter {
        return GoogleAppOpenAd(settings)
    }
}

/** One app-open ad of the ad unit [unitId]; an ad is shown once. */
private class GoogleAppOpenAd(private val unitId: String) : AppOpenAdAdapter {

    private var ad: AppOpenAd? = null

    override fun loadAd(context: Context, landscape: Boolean, callback: LoadAdCallback?) {
        val orientation = if (landscape) AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE
        else AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT
        AppOpenAd.load(context, unitId, AdRequest.Builder().build(), orientation,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    // A new ad replaces any one still held, while a failed load leaves an earlier
                    // ad in place.
                    this@GoogleAppOpenAd.ad = ad
                    callback?.onAdLoaded()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    callback?.onAdFailedToLoad(AdError(error.message))
                }
            })
    }

    override fun isAdAvailable() = ad != null

    override fun show(activity: Activity, callback: AdCallback?, immersiveModeEnabled: Boolean) {
        // With no ad held, show returns without calling any callback.
        val ad = ad ?: return
        // Clearing before showing makes isAdAvailable false at once, so a second show cannot reuse
        // this ad.
        this.ad = null
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                callback?.onShown(WaterfallUnit(NetworkInfo("AdMob"), 0.0))
            }

            override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError) {
                callback?.onShowFailed(error.message)
            }

            override fun onAdClicked() {
                callback?.onClicked()
            }

            override fun onAdDismissedFullScreenContent() {
                callback?.onClosed()
            }
        })
        // The content callback and immersive mode are set before show so the ad uses them from its
        // first frame.
        ad.setImmersiveMode(immersiveModeEnabled)
        ad.show(activity)
    }
}
