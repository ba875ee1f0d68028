/*
 * Interstitial agent for last-page content that is ready at once: requestAd reports loaded
 * immediately, isAdCached is always true, and showAd launches LastPageActivity from the agent's
 * activity. The content is not put into the launch intent here.
 */
package app.lastpage

import android.app.Activity
import android.content.Intent
import com.velvovik.internal.lastpagead.LastPageActivity
import com.velvovik.sdk.LastPageAdContent
import com.velvovik.sdk.PriceAccuracy
import com.velvovik.sdk.mediation.MediationAgent
import session.AdsCore
import ads.mediation.UnitManager
import ads.mediation.NetworkInfo

class LastPageInterstitialAgent(
    val content: LastPageAdContent,
    manager: UnitManager
) : MediationAgent() {

    override fun getVersionInfo(): String = ""

    init {
        val netName = if (AdsCore.networkState.isConnected) "WithNet" else "NoNet"
        initManager(manager, 0.0, NetworkInfo("LastPage", netName, lvl = 12))

        priceAccuracy = PriceAccuracy.UNDISCLOSED
    }

    override fun requestAd() {
        onAdLoaded()
    }

    override fun showAd() {
        try {
            val activity: Activity = findActivity()
            activity.startActivity(Intent(activity, LastPageActivity::class.java))
        } catch (e: Throwable) {
            showFailed(e.toString())
        }
    }

    override fun isAdCached(): Boolean {
        return true
    }
}
