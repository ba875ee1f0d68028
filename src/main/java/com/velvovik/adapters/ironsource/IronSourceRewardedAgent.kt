/*
 * Loads and shows IronSource rewarded videos in manual-load mode, registering itself before each
 * load so the base agent's callbacks report loaded, shown, rewarded and closed events.
 */
package com.velvovik.adapters.ironsource

import android.app.Activity
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource

internal class IronSourceRewardedAgent : IronSourceBaseAgent() {

    override fun requestAd() {
        adInfo = null
        IronSource.setLevelPlayRewardedVideoManualListener(this)
        IronSource.loadRewardedVideo()
    }

    override fun showAd() {
        if (IronSource.isRewardedVideoAvailable()) {
            val activity = context as? Activity
            if (activity != null)
                ContextProvider.getInstance().updateActivity(activity)

            // The listener is added only for an actual show, and the base agent removes it on
            // close or on show failure.
            IronSource.addImpressionDataListener(this)
            IronSource.showRewardedVideo()
        } else {
            showFailed("Ad not ready")
        }
    }

}
