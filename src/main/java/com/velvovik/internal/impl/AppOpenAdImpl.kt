/*
 * Loads and shows an app-open ad through the "AdMob" adapter from AdapterRegistry. The first
 * loadAd stores the context and callback and posts initializeAdapter to CASHandler. The adapter
 * reports back through onMediationInitialized, which resolves the ad unit id, creates the
 * AppOpenAdAdapter and loads on the main thread. Later loadAd calls go straight to the cached
 * adapter. The load callback is either passed to the adapter or failed once, then cleared.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.basement.CASHandler
import com.velvovik.sdk.AdCallback
import com.velvovik.sdk.AdError
import com.velvovik.sdk.AdTypeFlags
import com.velvovik.sdk.CASAppOpen
import com.velvovik.sdk.LoadAdCallback
import com.velvovik.sdk.MediationManager
import com.velvovik.sdk.mediation.AppOpenAdAdapter
import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationInitListener
import ads.integration.CasSettings
import ads.integration.PlaceholderMediationManager
import session.AdapterRegistry
import session.AdsCore
import session.saveUsedFormats

internal class AppOpenAdImpl(override val managerId: String) : CASAppOpen(),
    MediationInitListener {

    /**
     * Keeps the manager; without it, onMediationInitialized looks one up by id through
     * AdsCore.getManager.
     */
    constructor(manager: MediationManager) : this(manager.managerID) {
        this.manager = manager
    }

    private var manager: MediationManager? = null
    private var loadCallback: LoadAdCallback? = null
    private var landscape = false
    private var appOpenAdapter: AppOpenAdAdapter? = null
    private var context: Context? = null
    private var immersiveMode = false

    override var contentCallback: AdCallback? = null

    /**
     * Stays false until onMediationInitialized has created the adapter.
     */
    override val isAdAvailable get() = appOpenAdapter?.isAdAvailable() ?: false

    override fun loadAd(context: Context, landscape: Boolean, loadCallback: LoadAdCallback?) {
        this.context = context
        this.landscape = landscape

        val adapter = appOpenAdapter
        if (adapter != null) {
            if (AdsCore.isDebugMode) Log.d("CAS.AI", "AppOpenAd Begin load adapter ad")
            adapter.loadAd(context, landscape, loadCallback)
            // Cleared so a later notifyLoadFailed cannot fire a callback the adapter now owns.
            this.loadCallback = null
            return
        }
        // Held until onMediationInitialized either hands it to the adapter or fails it.
        this.loadCallback = loadCallback
        CASHandler.post { initializeAdapter(context, this) }
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // Uses the context saved by loadAd, then clears the reference; it falls back to AdsCore's
        // context service.
        val context = context ?: AdsCore.getContextService().context
        this.context = null

        val manager = manager ?: AdsCore.getManager(managerId)
        // Outside demo mode, the id comes from the manager's settings, or from CasSettings.load
        // with a placeholder manager when none exists; demo mode uses a fixed id.
        val adUnitId = if (managerId != "demo" && (manager == null || !manager.isDemoAdMode)) {
            if (manager == null) {
                CasSettings.load(context, PlaceholderMediationManager(managerId)).adMobAppOpenAd
            } else {
                (manager as MediationManagerImpl).settings.adMobAppOpenAd
            }
        } else "ca-app-pub-3940256099942544/3419835294"

        // The id must be non-empty and contain '/'; for example, "abc" fails with a configuration
        // error.
        if (adUnitId.isNullOrEmpty() || !adUnitId.contains('/')) {
            notifyLoadFailed(AdError(AdError.CODE_CONFIGURATION_ERROR))
            return
        }

        if (!wrapper.isInitialized()) {
            Log.w("CAS.AI", "AppOpenAd Adapter initialization failed")
            notifyLoadFailed(AdError(AdError.CODE_INTERNAL_ERROR))
            return
        }

        val adapter = wrapper.initAppOpenAd(adUnitId, this)
        if (adapter == null) {
            Log.w("CAS.AI", "AppOpenAd Adapter not supported required format")
            notifyLoadFailed(AdError(AdError.CODE_INTERNAL_ERROR))
            return
        }
        if (AdsCore.isDebugMode) Log.d("CAS.AI", "AppOpenAd Adapter initialized")
        this.appOpenAdapter = adapter

        // The ad is loaded on the main thread.
        CASHandler.main { loadAdapterAd(adapter, context, this) }
    }

    override fun setImmersiveMode(immersiveMode: Boolean) {
        this.immersiveMode = immersiveMode
    }

    override fun show(activity: Activity) {
        val adapter = appOpenAdapter
        // Failure is reported through contentCallback using the CODE_NOT_READY message.
        if (adapter == null || !adapter.isAdAvailable()) {
            Log.w("CAS.AI", "AppOpenAd Adapter not ready to show")
            contentCallback?.onShowFailed(AdError(AdError.CODE_NOT_READY).message)
            return
        }
        // The impression is recorded with a value of 0.0 before the adapter shows the ad.
        AdsCore.recordImpression(activity, 0.0)
        adapter.show(activity, contentCallback, immersiveMode)
    }

    private fun notifyLoadFailed(error: AdError) {
        // The callback is cleared before posting, so each failure is delivered at most once.
        loadCallback?.let {
            loadCallback = null
            CASHandler.main { it.onAdFailedToLoad(error) }
        }
    }

    companion object {
        private fun initializeAdapter(context: Context, appOpenAd: AppOpenAdImpl) {
            AdsCore.initContext(context)
            // Records that the OpenApp format was used.
            AdsCore.getPreferences().saveUsedFormats(AdTypeFlags.OpenApp)

            // Only the "AdMob" entry is looked up; if it is missing, loading fails with
            // CODE_NO_FILL.
            val adapter = AdapterRegistry.adapters["AdMob"]
            if (adapter != null) adapter.initialize(appOpenAd)
            else {
                Log.w("CAS.AI", "AppOpenAd Adapter not found in build")
                appOpenAd.notifyLoadFailed(AdError(AdError.CODE_NO_FILL))
            }
        }

        private fun loadAdapterAd(adapter: AppOpenAdAdapter, context: Context, appOpenAd: AppOpenAdImpl) {
            if (AdsCore.isDebugMode) Log.d("CAS.AI", "AppOpenAd Begin load adapter ad")
            // Reads the callback from the instance when this runs, then clears it.
            adapter.loadAd(context, appOpenAd.landscape, appOpenAd.loadCallback)
            appOpenAd.loadCallback = null
        }
    }
}
