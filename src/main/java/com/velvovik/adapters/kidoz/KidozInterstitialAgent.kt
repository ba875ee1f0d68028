/*
 * Drives a Kidoz interstitial object of the constructor's type through the MediationAgent
 * lifecycle, creating it on the first request and reusing it afterwards. The agent registers as
 * the SDK listener, adding the second listener interface only for REWARDED_VIDEO, and maps
 * callbacks to loaded, shown, completed and closed events. loadPending limits failure reports to
 * one per request, and a second consecutive load failure discards the ad. showAd requires that a
 * request has already stored an ad.
 */
package com.velvovik.adapters.kidoz

import android.app.Activity
import com.velvovik.sdk.AdError
import com.velvovik.sdk.mediation.MediationAgent
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.ui_views.interstitial.a_2 as KidozInterstitialAd

internal class KidozInterstitialAgent(private val type: com.kidoz.sdk.api.a_2.a_3) : MediationAgent(),
    com.kidoz.sdk.api.ui_views.interstitial.a_2.a_3,
    com.kidoz.sdk.api.ui_views.interstitial.a_2.b {

    private var interstitialAd: KidozInterstitialAd? = null
    private var loadPending = false
    private var failCount = 0

    override fun isShowWithoutNetwork(): Boolean
        = false

    // Load failed
    override fun a() {
        if (loadPending) {
            loadPending = false
            failCount++
            if (failCount < 2) {
                onAdFailedToLoad("Load Failed", AdError.CODE_INTERNAL_ERROR)
            } else {
                // The ad is discarded after calling e on it, so the next request builds a fresh
                // instance.
                interstitialAd?.e()
                interstitialAd = null
                failCount = 0
                onAdFailedToLoad("Session ignored", AdError.CODE_INTERNAL_ERROR, 560f)
            }
        }
    }

    // No fill
    override fun b() {
        if (loadPending) {
            loadPending = false
            onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
        }
    }

    // Video completed
    override fun c() {
        onAdCompleted()
    }

    // Ad loaded
    override fun d() {
        // A successful load clears the failure streak.
        failCount = 0
        onAdLoaded()
    }

    // Ad closed
    override fun e() {
        onAdClosed()
    }

    override fun f() {
    }

    // Ad shown
    override fun g() {
        onAdShown()
    }

    override fun getVersionInfo(): String {
        return KidozSDK.getSDKVersion()
    }

    override fun isAdCached(): Boolean {
        // A null ad counts as not cached, because null == true is false.
        return super.isAdCached() && interstitialAd?.a() == true
    }

    override fun onRequestMainThread() {
        loadPending = true
        val ad = interstitialAd
        if (ad != null) {
            // A reused ad for which a() is true is reported loaded without reloading. Otherwise it
            // is given the current Activity, or null, and b is called.
            if (ad.a()) {
                onAdLoaded()
            } else {
                ad.a(context as? Activity)
                ad.b()
            }
        } else {
            val newAd = KidozInterstitialAd(findActivity(), type)
            // The explicit casts choose which overload of a receives this agent, since it
            // implements both listener interfaces.
            newAd.a(this as com.kidoz.sdk.api.ui_views.interstitial.a_2.a_3)
            if (type == com.kidoz.sdk.api.a_2.a_3.REWARDED_VIDEO) {
                newAd.a(this as com.kidoz.sdk.api.ui_views.interstitial.a_2.b)
            }
            interstitialAd = newAd
            newAd.b()
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        val ad = interstitialAd!!
        ad.a(context as? Activity)
        // Throws when f returns true, so d is not called on an ad for which f already reports
        // true.
        if (ad.f()) {
            throw Exception("Already presented")
        }
        ad.d()
    }

}
