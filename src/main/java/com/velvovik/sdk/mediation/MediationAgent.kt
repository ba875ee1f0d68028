/*
 * Base class for a network ad unit that turns network callbacks into load, show, click, revenue
 * and close reports for its manager and listeners. A request starts at beginRequest, which calls
 * the subclass's requestAd. The subclass answers through onAdLoaded or onAdFailedToLoad, which
 * post to CASHandler and end in onRequestSuccess or onRequestFailed. Those update errorCode,
 * notify the manager and then either the content presenter or the load listener. Showing goes
 * through tryShowFullscreenAd, which stores the presenter and runs showAd through
 * MainThreadAction, so show-time callbacks reach that presenter.
 */
package com.velvovik.sdk.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import lorveno.BaseAdPresenter
import lorveno.FullscreenPresenter
import ads.integration.errorMessage
import ads.integration.InvalidMediationAdapter
import ads.integration.WeakReferenceDelegate
import ads.mediation.MediationAgentListener
import ads.mediation.UnitManager
import ads.mediation.NetworkInfo
import com.velvovik.basement.CASHandler
import com.velvovik.sdk.AdError
import com.velvovik.sdk.AdsSettings
import com.velvovik.sdk.CAS
import com.velvovik.sdk.PriceAccuracy
import com.velvovik.sdk.nativead.NativeAdContent
import session.AdapterRegistry
import session.AdsCore
import java.util.concurrent.Callable

abstract class MediationAgent : MediationUnit(NetworkInfo()), MediationInitListener {

    /**
     * Both listeners are held through WeakReferenceDelegate and start null, so every use reads
     * them with a null-safe call.
     */
    internal var contentListener: BaseAdPresenter? by WeakReferenceDelegate<BaseAdPresenter>(null)
    internal var loadListener: MediationAgentListener? by WeakReferenceDelegate<MediationAgentListener>(null)

    var isWaitForPayments = false

    /**
     * -1 is set on load success, disposeAd and tryShowFullscreenAd bring it back to 0, and any
     * other value is the code of the last failed load.
     */
    internal var errorCode = 0

    override fun isAdCached(): Boolean {
        // True only after a successful load that has not yet been shown or disposed, and only
        // while the inherited statusCode is 0.
        return errorCode == -1 && statusCode == 0
    }

    final override fun beginRequest() {
        super.beginRequest()
        requestAd()
    }

    protected abstract fun requestAd()

    protected abstract fun showAd()

    @Deprecated("Use AdError codes", replaceWith = ReplaceWith("onAdFailedToLoad(message, AdError.CODE_NO_FILL, delay)", "com.velvovik.sdk.AdError"))
    open fun onAdFailedToLoad(message: String?, delay: Float = -1f) {
        onAdFailedToLoad(message, AdError.CODE_NO_FILL, delay)
    }

    open fun onAdFailedToLoad(message: String?, code: Int, delay: Float = -1f) {
        val runnable = Runnable {
            // The delay is whole seconds turned into milliseconds: 360f gives 360000, and the
            // default -1f gives -1000.
            onRequestFailed(message ?: errorMessage(code), code, delay.toLong() * 1000L)
        }
        // Only an exact 0f goes through CASHandler.runOrPost. Every other value, including the
        // default, is posted.
        if (delay == 0f) {
            CASHandler.runOrPost(runnable)
        } else {
            CASHandler.post(runnable)
        }
    }

    internal fun safeDisposeAd() {
        try {
            disposeAd()
        } catch (e: Throwable) {
            warning("Dispose error: $e")
        }
    }

    open fun disposeAd() {
        // Only the loaded state (-1) is cleared, so a stored failure code is kept.
        if (errorCode == -1) errorCode = 0
        log("Disposed", true)
    }

    open fun showFailed(error: String) {
        CASHandler.post(MainThreadAction(12, error))
    }

    /**
     * The code is stored before super so that the inherited handling and notifyStatus both see it.
     */
    internal final override fun onRequestFailed(message: String, errorCode: Int, delay: Long) {
        log("Failed to load: $message [$lastResponseTime ms]", true)
        this.errorCode = errorCode
        super.onRequestFailed(message, errorCode, delay)

        manager?.notifyStatus(this)
        val contentListener = contentListener
        // Non-banner agents, and banners without a presenter, are disposed. A fullscreen agent
        // with a presenter sends the error to it and skips the load listener. A banner with a
        // presenter keeps its ad, and only the load listener hears of the failure.
        if (this !is MediationBannerAgent || contentListener == null) {
            safeDisposeAd()
            if (contentListener != null) {
                return contentListener.onError(this, message)
            }
        }
        loadListener?.onFailedToLoad(this)
    }

    internal final override fun onRequestTimeout() {
        super.onRequestTimeout()
        log("Load timeout", true)

        manager?.notifyStatus(this)
        loadListener?.onFailedToLoad(this)
    }

    final override fun onRequestSuccess() {
        log("Loaded [$lastResponseTime ms]")
        // -1 must be set before isAdCached is checked, or that check would always fail.
        errorCode = -1
        super.onRequestSuccess()

        // A subclass can still have no ad at this point, such as a banner with no view. That
        // becomes a CODE_NOT_READY failure, which overwrites errorCode.
        if (!isAdCached()) {
            onRequestFailed("Loaded but not cached", AdError.CODE_NOT_READY, -1L)
            return
        }

        manager?.notifyStatus(this)
        loadListener?.onLoaded(this)
    }

    internal fun tryShowFullscreenAd(wrapper: FullscreenPresenter) {
        log("Try show", true)
        // Clearing errorCode makes isAdCached report false from the first show attempt on.
        errorCode = 0
        // The presenter must be stored before code 13 runs, since showAd and its callbacks report
        // to contentListener.
        contentListener = wrapper
        CASHandler.main(MainThreadAction(13, null))
    }

    /**
     * One runnable type carries every deferred step, chosen by actionCode. run handles 0, 4, 11,
     * 12 and 13, while call handles only 22 for awaitMain and returns whether it acted.
     */
    private inner class MainThreadAction(
        private val actionCode: Int,
        private val payload: Any?
    ) : Runnable, Callable<Boolean> {

        override fun call(): Boolean {
            // 22: destroy the payload object on the main thread
            return if (actionCode == 22 && payload != null) {
                onDestroyMainThread(payload)
                true
            } else false
        }

        override fun run() {
            try {
                when (actionCode) {
                    // Request success
                    0 -> onRequestSuccess()
                    // Ad closed
                    4 -> {
                        contentListener?.onAgentClosed(this@MediationAgent)
                    }
                    // Request on the main thread
                    11 -> {
                        try {
                            onRequestMainThread()
                        } catch (e: Throwable) {
                            // A throw from onRequestMainThread becomes an internal-error load
                            // failure with a 360 second delay.
                            onAdFailedToLoad(e.toString(), AdError.CODE_INTERNAL_ERROR, 360f)
                        }
                    }
                    // Show failed
                    12 -> {
                        val presenter = contentListener
                        if (presenter != null) {
                            presenter.onError(this@MediationAgent, payload as String)
                        } else {
                            warning("Show failed skipped because Content Listener is Null")
                        }
                    }
                    // Try show
                    13 -> {
                        try {
                            showAd()
                        } catch (e: Throwable) {
                            // A throw from showAd goes to showFailed, which queues code 12, so the
                            // presenter still receives an error.
                            showFailed(e.toString())
                        }
                    }
                }
            } catch (e: Throwable) {
                warning("Action $actionCode exception: $e")
            }
        }
    }

    /**
     * Called on the main thread after [requestMainThread]
     */
    protected open fun onRequestMainThread() {}

    protected fun destroyMainThread(target: Any?) {
        if (target != null) {
            try {
                // Null targets are skipped. The destroy step runs through awaitMain with a limit
                // of 15, and any exception from the wait is only logged.
                CASHandler.awaitMain(15L, MainThreadAction(22, target))
            } catch (e: Throwable) {
                warning(e.toString())
            }
        }
    }

    /**
     * Called on the main thread from [destroyMainThread]
     */
    protected open fun onDestroyMainThread(target: Any) {}

    fun findActivity(): Activity {
        return (manager?.context as? Activity) ?: contextService.activity
    }

    open fun isShowWithoutNetwork(): Boolean {
        return true
    }

    final override var cpm: Double = -1.0

    val context: Context get() = manager?.context ?: contextService.context

    /**
     * Waits for the adapter of the given network to initialize,
     * then calls [onMediationInitialized]
     */
    fun initNetwork(net: String) {
        val adapter = AdapterRegistry.getAdapter(net)
        when {
            // An unknown network still gets a callback, wrapped as InvalidMediationAdapter.
            adapter == null -> onMediationInitialized(InvalidMediationAdapter(net))
            adapter.isInitialized() -> onMediationInitialized(adapter)
            else -> {
                log("Wait end of initialization $net")
                // The agent registers itself as the init listener. Subclasses that call
                // initNetwork must override onMediationInitialized, because the base version
                // throws.
                adapter.initialize(this)
            }
        }
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        throw NotImplementedError()
    }

    /**
     * Inject method call for load Native Ad
     *
     * @see onAdLoaded for load other ad types
     * @see onAdFailedToLoad for load failed
     */
    open fun onNativeAdLoaded(ad: NativeAdContent) {
        onAdLoaded()
    }

    /**
     * Inject method call when the ad is loaded
     */
    open fun onAdLoaded() {
        // Code 0 runs onRequestSuccess in a later handler pass rather than inside the network's
        // callback.
        CASHandler.post(MainThreadAction(0, null))
    }

    /**
     * Inject method call when the ad fails loading
     *
     * @see onNativeAdLoaded for Native load success
     * @see onAdLoaded for other format loaded callbacks
     */
    open fun onAdFailedToLoad(code: Int) {
        onAdFailedToLoad(null, code, -1f)
    }

    /**
     * Inject method call when getting ad payment information.
     */
    fun onAdRevenuePaid(revenue: Double, precision: Int) {
        // Revenue is scaled by 1000 to compare with cpm. For example, revenue 0.002 with cpm 3.0
        // gives 2.0 < 3.0, so the change is logged.
        if (revenue * 1000 < cpm) log("Revenue is changed")
        if (revenue > 0) {
            contentListener?.recordImpression(this, revenue, precision)
        } else {
            // Zero or negative revenue is recorded as 0.0 with undisclosed accuracy, ignoring the
            // given precision.
            contentListener?.recordImpression(this, 0.0, PriceAccuracy.UNDISCLOSED)
        }
    }

    /**
     * Inject method call when Fullscreen ad shown.
     */
    open fun onAdShown() {
        contentListener?.reportShown(this)
    }

    /**
     * Inject method call when Fullscreen ad shown without revenue.
     */
    @Deprecated("Use new isWaitForPayments property instead.")
    open fun onAdShownNotPaid() {
        isWaitForPayments = true
        contentListener?.reportShown(this)
    }

    /**
     * Inject method call when Fullscreen ad clicked
     */
    fun onAdClicked() {
        contentListener?.onClick(this)
    }

    open fun onAdClosed() {
        CASHandler.post(200L, MainThreadAction(4, null))
    }

    fun onAdCompleted() {
        contentListener?.setDismissed()
    }

    /**
     * Sends a log message to the manager
     */
    fun log(message: String) = log(message, false)

    /**
     * Sends a warning message to the manager
     */
    fun warning(message: String) {
        manager?.logWarning(message, this)
    }

    fun log(message: String, verbose: Boolean) {
        manager?.log(message, this, verbose)
    }

    /**
     * Get the user ID.
     */
    fun getUserID(): String = AdsCore.appId

    /**
     * Get the global Ads settings.
     */
    fun getAdSettings(): AdsSettings = CAS.settings

    /**
     * Get the state of the Test Mode
     */
    val isDemo: Boolean
        get() = AdsCore.testModeOverride == true

    val privacySettings: MediationPrivacy
        get() = AdsCore.settingsStore

    val contextService: ContextService
        get() = AdsCore.getContextService()

    /**
     * Marks the cpm as a footer value.
     */
    protected fun setFooterECPM() {
        cpm = -0.1
        priceAccuracy = PriceAccuracy.UNDISCLOSED
    }

    fun logAnalytics(eventName: String, content: Bundle) {
        AdsCore.analytics.logEvent(eventName, content)
    }

    protected fun requestMainThread() {
        CASHandler.main(MainThreadAction(11, null))
    }

    internal open fun initManager(manager: UnitManager, ecpm: Double, netInfo: MediationInfo) {
        error = ""
        this.manager = manager

        networkInfo = netInfo
        // Only an ecpm above -0.1 replaces cpm: 0.5 is stored, while -0.1 (the footer value) or
        // -1.0 keep the current cpm.
        if (ecpm > -0.1) cpm = ecpm
    }
}
