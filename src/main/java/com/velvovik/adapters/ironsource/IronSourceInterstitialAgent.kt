/*
 * Loads and shows IronSource interstitials through the static IronSource API, registering itself
 * as the interstitial listener before each load so the base agent's callbacks drive the lifecycle.
 */
package com.velvovik.adapters.ironsource

import android.app.Activity
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource

internal class IronSourceInterstitialAgent : IronSourceBaseAgent() {

    override fun requestAd() {
        adInfo = null
        IronSource.setLevelPlayInterstitialListener(this)
        IronSource.loadInterstitial()
    }

    override fun showAd() {
        if (IronSource.isInterstitialReady()) {
            val activity = context as? Activity
            if (activity != null)
                // Hands the current Activity to the SDK before showing, but only when the agent's
                // context is one.
                ContextProvider.getInstance().updateActivity(activity)

            IronSource.addImpressionDataListener(this)
            IronSource.showInterstitial()
        } else {
            showFailed("Ad not ready")
        }
    }

}
