/*
 * Rewarded form of FullscreenAgent: it creates a Chartboost Rewarded ad for the given location
 * with the shared Mediation, and reports Chartboost's reward callback as onAdCompleted.
 */
package com.velvovik.adapters.chartboost

import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Ad
import com.chartboost.sdk.ads.Rewarded
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.events.RewardEvent

class RewardedAgent(
    private val location: String,
    private val mediation: Mediation
) : FullscreenAgent(), RewardedCallback {

    override fun createAd(): Ad {
        return Rewarded(location, this, mediation)
    }

    override fun onRewardEarned(event: RewardEvent) {
        onAdCompleted()
    }
}
