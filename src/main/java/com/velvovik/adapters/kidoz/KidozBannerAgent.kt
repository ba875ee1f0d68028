/*
 * Wraps a view of type c in a MediationBannerAgent, builds and loads it on the main thread, and
 * reports the SDK listener callbacks back as load, failure and no-fill events. loadPending marks
 * an outstanding request, so error and no-fill callbacks are reported only once per request.
 * failCount counts consecutive load errors across requests, and the ready callback resets it.
 * Disposal destroys the view on the main thread and detaches this listener first.
 */
package com.velvovik.adapters.kidoz

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.velvovik.sdk.mediation.MediationBannerAgent
import com.velvovik.sdk.AdError
import com.velvovik.sdk.AdSize
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.a_2
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.c

internal class KidozBannerAgent : MediationBannerAgent(),
    com.kidoz.sdk.api.ui_views.kidoz_banner.a_2 {

    var bannerView: c? = null
    private var loadPending = false
    private var failCount = 0

    // Banner ready
    override fun a() {
        // A successful load ends any run of errors, so the next error is again treated as the
        // first.
        failCount = 0
        val bannerView = bannerView
        if (bannerView != null) {
            val context = context
            bannerView.setActivity(context as? Activity)
            val size = AdSize.BANNER
            // Sizes the view to the standard banner dimensions in pixels for this context and
            // makes it transparent before the load is reported.
            bannerView.layoutParams = ViewGroup.LayoutParams(
                size.widthPixels(context), size.heightPixels(context))
            bannerView.setBackgroundColor(Color.TRANSPARENT)
            bannerView.l()

            onAdLoaded()
        } else {
            // Reached when the callback fires after bannerView was cleared, for example after
            // disposeAd.
            onAdFailedToLoad("Ad loaded but view is null", AdError.CODE_INTERNAL_ERROR, 120f)
        }
    }

    // Banner load error
    override fun a(message: String?) {
        // Ignored unless a request is outstanding, and clearing the flag turns a repeated callback
        // for the same request into a no-op.
        if (loadPending) {
            loadPending = false
            failCount++
            if (failCount < 2) {
                onAdFailedToLoad(message, AdError.CODE_INTERNAL_ERROR)
            } else {
                disposeAd()
                failCount = 0
                onAdFailedToLoad("Session ignored", AdError.CODE_INTERNAL_ERROR, 560f)
            }
        }
    }

    // Banner closed
    override fun b() {
        warning("Banner closed callback")
    }

    // Banner no fill
    override fun c() {
        if (loadPending) {
            loadPending = false
            onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
        }
    }

    override fun getView(): View? {
        return bannerView
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(bannerView)
        bannerView = null
    }

    override fun getVersionInfo(): String {
        return KidozSDK.getSDKVersion()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is c) {
            // Detaches this agent as the listener before calling c on the view, so callbacks do
            // not reach a disposed agent.
            target.setKidozBannerListener(null)
            target.c()
        }
    }

    override fun onRequestMainThread() {
        val context = context
        val view = c(context)
        // Prefers the agent's own context when it is an Activity, otherwise the context service's
        // activity, which may be null.
        view.setActivity(context as? Activity ?: contextService.activityOrNull)
        view.setBannerPosition(a_2.BOTTOM_CENTER)
        view.setKidozBannerListener(this)
        view.k()
        bannerView = view

        // Set before loading starts so that error and no-fill callbacks for this request are
        // reported.
        loadPending = true
        // When e returns true the view is reported loaded at once and g is skipped.
        if (view.e()) {
            onAdLoaded()
        } else {
            view.g()
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

}
