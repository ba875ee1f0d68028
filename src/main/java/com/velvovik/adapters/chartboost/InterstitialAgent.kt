/*
 * Makes createAd return a new Chartboost Interstitial for the stored location and mediation, with
 * this agent as its second argument.
 */
package com.velvovik.adapters.chartboost

import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Ad
import com.chartboost.sdk.ads.Interstitial

class InterstitialAgent(
    private val location: String,
    private val mediation: Mediation
) : FullscreenAgent() {

    override fun createAd(): Ad {
        return Interstitial(location, this, mediation)
    }
}
