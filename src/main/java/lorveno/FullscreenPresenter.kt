/*
 * Shows fullscreen ads and handles their close and error events. show picks a source in order: an
 * agent taken from the controller, an integration page in test mode, a redirect to interstitial
 * for rewarded requests, and a last page agent. If none is available, it reports why nothing could
 * be shown and restarts loading. Only one presenter is current at a time, through the
 * currentPresenter, timeoutJob and lastShownTime shared in the companion. Agent events sent to any
 * other presenter only update flags. detachAgent must run before reloading or retrying so that the
 * shared slot is free.
 */
package lorveno

import android.app.Activity
import android.util.Log
import app.integration.IntegrationPageAgent
import app.lastpage.LastPageInterstitialAgent
import ads.integration.errorMessage
import ads.integration.getActivityInfo
import ads.integration.runPendingEvents
import ads.mediation.AdRequestManager
import ads.mediation.MediationConfig
import com.velvovik.basement.CASEvent
import com.velvovik.basement.CASHandler
import com.velvovik.basement.CASJob
import com.velvovik.sdk.AdCallback
import com.velvovik.sdk.AdError
import com.velvovik.sdk.AdType
import com.velvovik.sdk.CAS
import com.velvovik.sdk.mediation.MediationAgent
import session.AdsCore
import java.util.concurrent.atomic.AtomicLong

internal class FullscreenPresenter(controller: AdRequestManager, callback: AdCallback?) : BaseAdPresenter(controller, callback) {

    /**
     * Runnables queued here are run by runPendingEvents each time an agent is detached.
     */
    internal val callbacks = CASEvent<Runnable>()
    /**
     * Show start time in milliseconds. A later show reads it to decide whether this presenter's ad
     * still counts as visible.
     */
    private var shownAt: Long = 0

    private var agent: MediationAgent? = null

    // Releases the presented agent and runs the pending events
    private fun detachAgent(agent: MediationAgent?) {
        // The shared slot and the launcher timeout are cleared before disposal, so a retry in the
        // same call sees no current presenter.
        currentPresenter = null
        this.agent = null
        timeoutJob?.cancel()
        timeoutJob = null
        if (agent != null) {
            agent.contentListener = null
            agent.safeDisposeAd()
            (agent.manager as? MediationConfig)?.releaseAgent(agent)
        }
        runPendingEvents(callbacks)

        // With loading mode 5, reloadAds restarts nothing, so the controller is told the load is
        // rejected instead.
        if (CAS.settings.loadingMode == 5) {
            controller.notifyLoadRejected()
        }
    }

    private fun showAgent(agent: MediationAgent) {
        currentPresenter = this
        this.agent = agent
        trackEvent("TryShow", agent)
        agent.tryShowFullscreenAd(this)
    }

    private fun reloadAds() {
        if (CAS.settings.loadingMode != 5) {
            controller.resetLoadState()
            controller.startLoading()
        }
    }

    override fun onAgentClosed(agent: MediationAgent) {
        // Flags are set after the completion and impression checks below; the rest runs only for
        // the current presenter.
        if (this !== currentPresenter) {
            // This call not for presented agent
            return super.onAgentClosed(agent)
        }
        // The agent is detached first, so isShowing is already false when the callbacks below are
        // scheduled.
        detachAgent(agent)

        AdsCore.returnAdTrigger?.delayNextAd()

        if (controller.adType == AdType.Interstitial) {
            // Stamps the close time that isIntervalPassed compares against.
            lastShownTime.set(System.currentTimeMillis())
            CallbackTask(callback).schedule(1, Unit)
        }
        else if (isDismissed()) {
            agent.log("Completed")
            CallbackTask(callback).schedule(1, Unit)
        }

        // Records the impression if reportShown did not already. This must come before super sets
        // all flags, after which recordImpression does nothing.
        recordImpression(agent)
        super.onAgentClosed(agent)

        agent.log("Closed")
        trackEvent("Closed", agent)

        CallbackTask(callback).schedule(2, Unit)

        reloadAds()
    }

    fun show(activity: Activity?) {
        val parentActivity: Activity
        if (activity != null) {
            controller.setContext(activity)
            parentActivity = activity
        }
        else {
            // Without an activity argument, falls back to the controller's context and then to the
            // context service's activity. If both are absent, it fails with NoContext.
            parentActivity = controller.getContext() as? Activity
                ?: AdsCore.getContextService().activityOrNull
                ?: run {
                    Log.e("CAS.AI", "${controller.getTypeName()} Activity to present ads are lost.")
                    reportShowFailed(0, "NoContext")
                    return
                }
        }

        val manager = controller.getInternalAdManager()
        if (manager == null || !manager.isInitialized || !manager.isEnabled(controller.adType)) {
            reportShowFailed(AdError.CODE_MANAGER_IS_DISABLED)
            return
        }

        val showTime = System.currentTimeMillis()
        shownAt = showTime
        // Inside apply, shownAt and reportShowFailed belong to the presenter already showing. If
        // it started at most 10000 ms before showTime, this request fails as already displayed.
        // Otherwise the old presenter reports a failure with code 0 and this show goes on. When
        // the current presenter is this one, shownAt was just set to showTime, so the request
        // always fails.
        currentPresenter?.apply {
            if (shownAt + 10000 >= showTime) {
                this@FullscreenPresenter.reportShowFailed(AdError.CODE_ALREADY_DISPLAYED, "Displayed:" + agent?.network)
                return
            }
            Log.e("CAS.AI", "Visible ads skipped after timeout: ${showTime - shownAt}")
            reportShowFailed(0)
        }

        if (AdsCore.isAdsDisabled) {
            reportShowFailed(AdError.CODE_APP_IS_PAUSED, "AppPaused")
            return
        }

        // takeAgent(false) yields an agent when one is ready, and showAgent then makes this the
        // current presenter.
        controller.takeAgent(false)?.run {
            showAgent(this)
            return
        }

        if (AdsCore.testModeOverride == true) {
            showAgent(IntegrationPageAgent(parentActivity.applicationContext, controller, manager))
            return
        }

        if (controller.adType == AdType.Rewarded
                && CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
                && manager.isEnabled(AdType.Interstitial)) {
            val typeName = controller.getTypeName()
            if (AdsCore.isDebugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$typeName Ad not ready. But impression redirected to Interstitial Ad")
            }
            // A new presenter for the interstitial manager takes over with the same callback, so
            // the rewarded request ends here.
            FullscreenPresenter(manager.interstitialManager, callback).show(parentActivity)
            return
        }

        val waterfallManager = controller.getWaterfallManager()
        val biddingManager = controller.getBiddingManager()

        val adContent = manager.lastPageAdContent
        if (adContent != null) {
            showAgent(LastPageInterstitialAgent(adContent, waterfallManager))
            return
        }

        // Clears any state left from an earlier attempt and runs pending events before the failure
        // is reported.
        detachAgent(agent)

        // The reason is picked in order: no units at all gives NoConfig, and both managers idle
        // gives NoFill or NoNet depending on connectivity. Anything else means loading is still
        // running.
        if (waterfallManager.getUnits().isEmpty() && biddingManager.getUnits().isEmpty()) {
            reportShowFailed(AdError.CODE_CONFIGURATION_ERROR, "NoConfig")
        }
        else if (waterfallManager.isIdle() && biddingManager.isIdle()) {
            if (AdsCore.networkState.isConnected) {
                reportShowFailed(AdError.CODE_NOT_READY, "NoFill")
            }
            else {
                reportShowFailed(AdError.CODE_NO_CONNECTION, "NoNet")
            }
        }
        else {
            reportShowFailed(AdError.CODE_NOT_READY, "Loading")
        }

        reloadAds()
    }

    fun canShow(): Boolean {
        if (isIntervalPassed()) return true
        reportShowFailed(AdError.CODE_INTERVAL_NOT_YET_PASSED)
        return false
    }

    private fun reportShowFailed(code: Int, reason: String? = null) {
        val message = errorMessage(code)
        // Code 0 skips the debug log, but the failure callback is still scheduled.
        if (code != 0) {
            val typeName = controller.getTypeName()
            if (AdsCore.isDebugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$typeName Show Failed: $message")
            }
        }
        CallbackTask(callback).schedule(3, message)
        if (reason != null) AdsCore.analytics.trackSkippedAd(controller.adType.name, reason)
    }

    override fun onError(agent: MediationAgent, error: String) {
        super.onError(agent, error)
        if (this !== currentPresenter) {
            // This call not for presented agent
            return
        }

        agent.warning("Show failed: $error")
        agent.setErrorDelay(error, -1)

        // LastPage agents are not retried. The failure is reported with code 0 and loading
        // restarts.
        if (agent is LastPageInterstitialAgent) {
            detachAgent(agent)
            reportShowFailed(0)
            reloadAds()
            return
        }

        detachAgent(agent)
        if (error.isNotEmpty()) trackEvent("Fail:$error", agent)

        reloadAds()
        // Other agents get a retry after loading restarts, with a new presenter and no activity,
        // so show falls back to the controller's context.
        FullscreenPresenter(controller, callback).show(null)
    }

    companion object {

        val currentAgent: MediationAgent?
            get() = currentPresenter?.agent

        /**
         * Passes when the interval setting is below 1, or when more than that many seconds have
         * passed since lastShownTime. With 30 and a close at time t, a show at t+30001 ms passes
         * and one at t+30000 ms does not.
         */
        fun isIntervalPassed(): Boolean {
            val interval = CAS.settings.interstitialInterval.toLong()
            return interval < 1 || lastShownTime.get() + interval * 1000 < System.currentTimeMillis()
        }

        internal var currentPresenter: FullscreenPresenter? = null
        private var timeoutJob: CASJob? = null
        internal val lastShownTime = AtomicLong()

        fun isShowing(): Boolean {
            return currentPresenter != null
        }

        /**
         * Cancels any pending timeout. A new one is armed only when a presenter is showing, ads
         * are disabled, and the activity carries the launcher category in singleTask mode.
         */
        fun handleLauncherRestart(activity: Activity) {
            timeoutJob?.cancel()
            timeoutJob = null
            val currentPresenter = currentPresenter ?: return

            if (!AdsCore.isAdsDisabled) return
            val intent = activity.intent ?: return
            val categories = intent.categories ?: return
            if (!categories.contains(android.content.Intent.CATEGORY_LAUNCHER)) return
            val activityInfo = activity.getActivityInfo()
            if (activityInfo.launchMode != android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) return

            timeoutJob = CASHandler.post(2000) {
                // The timeout acts only if the same presenter is still current after 2000 ms. It
                // then detaches the agent, reports a failure and reloads.
                if (currentPresenter === this.currentPresenter) {
                    timeoutJob = null
                    Log.e("CAS.AI", "Restart launcher activity so impression failed")
                    currentPresenter.detachAgent(currentPresenter.agent)
                    currentPresenter.reportShowFailed(0, null)
                    currentPresenter.reloadAds()
                }
            }
        }
    }
}
