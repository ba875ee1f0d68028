/*
 * Banner agent that shows a LastPageAdContent as a native view without any network request. The
 * init block registers with the manager using 0.0 and a connectivity label, then binds the content
 * to a CASNativeView and routes clicks on its call-to-action and icon to onClick. requestAd
 * reports loaded at once and isAdCached is always true; onClick reports the click and opens the
 * destination URL.
 */
package app.lastpage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.velvovik.sdk.LastPageAdContent
import com.velvovik.sdk.PriceAccuracy
import com.velvovik.sdk.mediation.MediationBannerAgent
import com.velvovik.sdk.nativead.CASNativeView
import session.AdsCore
import logging.Logger
import logging.buildMessage
import ads.integration.bindNativeAd
import ads.mediation.UnitManager
import ads.mediation.NetworkInfo

class LastPageBannerAgent(
    context: Context,
    private val content: LastPageAdContent,
    manager: UnitManager
) : MediationBannerAgent(), View.OnClickListener {
    val nativeView: CASNativeView

    override fun getVersionInfo(): String = ""

    init {
        // Connectivity is read once at construction, so the label does not follow later changes.
        val netName = if (AdsCore.networkState.isConnected) "WithNet" else "NoNet"
        initManager(manager, 0.0, NetworkInfo("LastPage", netName, lvl = 12))

        priceAccuracy = PriceAccuracy.UNDISCLOSED

        nativeView = CASNativeView(context)
        nativeView.bindNativeAd(LastPageNativeContent(content, context), size)
        nativeView.callToActionView?.setOnClickListener(this)
        nativeView.iconView?.setOnClickListener(this)
    }

    override fun getView(): View? {
        return nativeView
    }

    override fun onClick(view: View?) {
        // With an empty URL a click does nothing, and no click is reported.
        if (content.destinationURL.isNotEmpty()) {
            try {
                onAdClicked()
                val clickIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationURL))
                val activityContext = this.context
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
                // or Android throws.
                if (activityContext !is Activity) {
                    clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activityContext.startActivity(clickIntent, null)
            } catch (e: Throwable) {
                Logger.logError(e, buildMessage("Open url", ": "), "CAS.AI", e)
            }
        }
    }

    override fun requestAd() {
        onAdLoaded()
    }

    override fun isAdCached(): Boolean {
        return true
    }
}
