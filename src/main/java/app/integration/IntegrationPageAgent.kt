/*
 * Acts as a mediation agent for the integration page. It always reports an ad as cached, signals
 * loaded as soon as one is requested, and opens IntegrationPageActivity when shown. A click
 * records an ad click and then opens an external view intent.
 */
package app.integration

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import ads.mediation.AdRequestManager
import ads.mediation.NetworkInfo
import com.velvovik.internal.integration.IntegrationPageActivity
import com.velvovik.sdk.MediationManager
import com.velvovik.sdk.PriceAccuracy
import com.velvovik.sdk.mediation.MediationAgent
import session.AdsCore

/**
 * Internal Class of Network Adapter for Integration Page
 */
internal class IntegrationPageAgent(
    context: Context,
    controller: AdRequestManager,
    private val parent: MediationManager
) : MediationAgent(), View.OnClickListener {

    init {
        val net = NetworkInfo(
            "LastPage",
            if (AdsCore.networkState.isConnected) "WithNet" else "NoNet",
            lvl = 12
        )

        // Registers with the controller's waterfall manager at price 0.0, under a network whose
        // label reflects connectivity at construction time.
        initManager(controller.getWaterfallManager(), 0.0, net)
        priceAccuracy = PriceAccuracy.UNDISCLOSED
    }

    /**
     * Declared after the init block, so the checker is created only once the agent has been
     * registered.
     */
    val panel = IntegrationChecker(context, parent)

    override fun getVersionInfo(): String = ""

    override fun onClick(v: View?) {
        // Any failure while reporting the click or launching the intent is logged as a warning
        // instead of propagating.
        try {
            onAdClicked()
            val url = Uri.parse("https://vendor.example")
            val intent = Intent(Intent.ACTION_VIEW, url)
            findActivity().startActivity(intent)
        } catch (t: Throwable) {
            warning(t.toString())
        }
    }

    override fun isAdCached(): Boolean = true

    override fun requestAd() {
        onAdLoaded()
    }

    override fun showAd() {
        findActivity().run {
            startActivity(Intent(this, IntegrationPageActivity::class.java))
        }
    }
}
