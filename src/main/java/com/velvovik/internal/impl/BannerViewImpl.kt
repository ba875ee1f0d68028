/*
 * A banner ad container view that asks the mediation manager for a banner, attaches the returned
 * presenter as its content, and refreshes it on a countdown while the view is on screen. tryLoadAd
 * posts an attach task to the manager, and the manager answers through onBannerReady or
 * onBannerEmpty. Results reach the main thread through attachAd or AdResultTask. refreshVisibility
 * runs after every attach and every visibility or window change, and decides whether to show the
 * current ad, start a load or run RefreshJob. The loading flag, currentAd and refreshCountdown are
 * shared by these paths; attachAd, onBannerEmpty and onFailedToLoad clear loading so requestLoad
 * is not left blocked.
 */
package com.velvovik.internal.impl

import lorveno.BannerPresenter
import ads.mediation.MediationAgentListener
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.lastpage.LastPageBannerAgent
import com.velvovik.basement.CASHandler
import com.velvovik.basement.CASJob
import com.velvovik.basement.CASRepetitiveJob
import com.velvovik.sdk.AdError
import com.velvovik.sdk.AdPaidCallback
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdStatusHandler
import com.velvovik.sdk.AdType
import com.velvovik.sdk.AdViewListener
import com.velvovik.sdk.CAS
import com.velvovik.sdk.CASBannerView
import com.velvovik.sdk.LoadingManagerMode
import com.velvovik.sdk.MediationManager
import com.velvovik.sdk.R
import com.velvovik.sdk.mediation.MediationAgent
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import session.AdsCore
import logging.Logger
import logging.buildMessage

open class BannerViewImpl : ViewGroup, MediationAgentListener, AdPaidCallback {

    /**
     * Set by onBannerReady before attachAd runs on the main thread, so isAdReady is already true
     * in that gap; attachAd resets it once currentAd holds the content.
     */
    private val readyFlag = AtomicBoolean(false)
    /**
     * Holds the view weakly so a scheduled repeating job does not keep a discarded view alive;
     * RefreshJob stops itself once the view is gone.
     */
    private val refreshTask = RefreshJob(WeakReference(this))

    private var refreshJob: CASJob? = null
    private var currentAd: BannerPresenter? = null
    private var managerImpl: MediationManagerImpl? = null
    private var customSize: AdSize? = null
    private var loading = false
    /**
     * Set by RefreshJob for MEDIUM_RECTANGLE instead of loading right away; refreshVisibility then
     * loads once the view is hidden, and attachAd clears it.
     */
    private var pendingHiddenLoad = false
    private var windowVisible = true

    /**
     * -1 means no override, so refreshInterval falls back to the global banner setting.
     */
    private var refreshIntervalOverride = -1
    /**
     * Lowered once per RefreshJob tick; when it drops below zero a new ad is requested.
     */
    private var refreshCountdown = -1

    constructor(context: Context, manager: MediationManager?) : this(context, null, 0) {
        this.managerImpl = manager as? MediationManagerImpl
    }

    /**
     * Maps the bannerSize attribute to an AdSize: 1 smart, 2 BANNER, 3 adaptive (BANNER in the
     * layout editor), 4 LEADERBOARD, 5 MEDIUM_RECTANGLE; 0 or any other value leaves customSize
     * null, so size reports BANNER.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.CASBannerView, defStyleAttr, 0
            )
            val bannerSize = typedArray.getInt(R.styleable.CASBannerView_bannerSize, 0)
            typedArray.recycle()
            customSize = when (bannerSize) {
                1 -> AdSize.getSmartBanner(context)
                2 -> AdSize.BANNER
                3 -> if (isInEditMode) AdSize.BANNER else AdSize.getAdaptiveBannerInScreen(context)
                4 -> AdSize.LEADERBOARD
                5 -> AdSize.MEDIUM_RECTANGLE
                else -> null
            }
        }
        // The editor placeholder is sized like the chosen ad, and an adaptive size takes the full
        // display width.
        if (isInEditMode) {
            addView(
                TextView(context).apply {
                    setBackgroundColor(Color.rgb(0, 196, 147))
                    setTextColor(Color.BLACK)
                    text = "CAS Banner View"
                    gravity = Gravity.CENTER
                },
                (customSize ?: AdSize.BANNER).let {
                    if (it.isAdaptive) context.resources.displayMetrics.widthPixels else it.widthPixels(context)
                },
                (customSize ?: AdSize.BANNER).heightPixels(context)
            )
        }
    }

    /**
     * True unless the global loading mode is Manual; size, manager and visibility changes read it
     * to decide whether to load on their own.
     */
    open var isAutoloadEnabled = CAS.settings.loadingMode != LoadingManagerMode.Manual

    var gravity = Gravity.CENTER
        set(value) {
            field = value
            requestLayout()
        }

    /**
     * Setting a value below 6 stores 0. For example, setting 4 stores 0, so the getter returns 0,
     * and refreshVisibility and RefreshJob then treat refresh as off because they need at least 5.
     * A nonzero value also restarts refreshCountdown from the stored value.
     */
    open var refreshInterval: Int
        get() = if (refreshIntervalOverride < 0) {
            CAS.settings.bannerRefreshInterval
        } else {
            refreshIntervalOverride
        }
        set(value) {
            refreshIntervalOverride = if (value < 6) 0 else value
            if (value == 0) {
                refreshJob?.cancel()
                refreshJob = null
            } else {
                refreshCountdown = refreshIntervalOverride
            }
        }

    open var adListener: AdViewListener? = null

    /**
     * True both once content is attached and in the window between onBannerReady and attachAd.
     */
    open val isAdReady: Boolean
        get() = currentAd != null || readyFlag.get()

    /**
     * Get Banner size used to load Ad.
     *
     * Default: AdSize#BANNER.
     */
    open var size: AdSize
        get() = customSize ?: AdSize.BANNER
        set(newSize) = setAdSize(newSize)

    /**
     * Lazily falls back to the global CAS.manager and caches it. A manager that is not a
     * MediationManagerImpl reads as null, so tryLoadAd returns CODE_MANAGER_IS_DISABLED. Assigning
     * the same instance does nothing; otherwise a load starts only if no ad is ready and autoload
     * is on.
     */
    open var manager: MediationManager?
        get() {
        if (managerImpl == null) {
            managerImpl = CAS.manager as? MediationManagerImpl
        }
        return managerImpl
    }
        set(manager) {
        if (this.managerImpl == manager) return
        this.managerImpl = manager as? MediationManagerImpl

        if (!isAdReady && isAutoloadEnabled) {
            if (AdsCore.isDebugMode) logBanner("Try load ad after Mediation manager changed")
            requestLoad()
        }
    }

    /**
     * Update the Banner size used to load Ad.
     *
     * When the size differs, the current Ad is dropped and, with autoload enabled, a new one is loaded.
     */
    private fun setAdSize(newSize: AdSize) {
        // Compares against the effective size, so setting BANNER on a view with no custom size
        // counts as unchanged. A real change drops the current ad through retryLoad, which reloads
        // when autoload is on.
        val adReset = size != newSize
        customSize = newSize
        if (adReset) {
            retryLoad(AdError.CODE_NOT_READY, isAutoloadEnabled)
        } else if (!isAdReady && isAutoloadEnabled) {
            if (AdsCore.isDebugMode) logBanner("Try load ad after Size changed")
            requestLoad()
        }
    }

    private fun logBanner(message: String) {
        Log.v("CAS.AI", buildMessage("BannerView").append(size).append(' ').append(message).toString())
    }

    private fun requestLoad() {
        // Guards against overlapping requests; loadNextAd calls tryLoadAd directly and so skips
        // this check.
        if (loading) {
            if (AdsCore.isDebugMode) logBanner("Already loading")
            return
        }
        tryLoadAd()
    }

    /**
     * tryLoadAd returns -1 when a request was posted and an error code otherwise, so any result
     * above -1 reaches the listener through onBannerEmpty.
     */
    open fun loadNextAd() {
        val result = tryLoadAd()
        if (result > -1) {
            if (result == AdError.CODE_MANAGER_IS_DISABLED) {
                Log.w("CAS.AI", "BannerView Load ad ignored because CAS are not initialized yet")
            }
            onBannerEmpty(AdError(result))
        }
    }

    internal fun tryLoadAd(): Int {
        // Any running refresh job is cancelled before the request is posted, and the current
        // presenter is passed along with the attach task; -1 means the request went out.
        val manager = manager as? MediationManagerImpl ?: return AdError.CODE_MANAGER_IS_DISABLED
        refreshJob?.cancel()
        refreshJob = null
        loading = true
        if (AdsCore.isDebugMode) logBanner("Load next ad")

        val ad = currentAd
        CASHandler.post(manager.ManagerTask(MediationManagerImpl.AttachBanner, this, ad))
        return -1
    }

    /**
     * With an ad attached, the ad leaves currentAd at once and is destroyed later on the main
     * thread by AdResultTask, which then either calls tryLoadAd or reports the error, depending on
     * loadNext. With no ad attached, it loads through requestLoad only when loadNext is set.
     */
    private fun retryLoad(errorCode: Int, loadNext: Boolean) {
        currentAd?.let {
            currentAd = null
            CASHandler.main(
                AdResultTask(it, AdError(errorCode), loadNext)
            )
            return
        }
        if (loadNext) {
            if (AdsCore.isDebugMode) logBanner("Try load ad after current ad destroyed")
            requestLoad()
        }
    }

    /**
     * Runs on the main thread. New content hides and destroys the old presenter first;
     * re-attaching the same presenter skips that step. With an interval of 30, the next refresh is
     * due after 31 RefreshJob ticks. Listener exceptions are logged so refreshVisibility still
     * runs and shows the ad.
     */
    private fun attachAd(content: BannerPresenter) {
        readyFlag.set(false)
        if (currentAd != content) {
            currentAd?.let {
                it.hide(this)
                it.destroy()
            }
            currentAd = content
        }
        loading = false
        pendingHiddenLoad = false
        content.resetImpression()
        if (refreshInterval > 0) {
            refreshCountdown = refreshInterval
            if (AdsCore.isDebugMode) logBanner("The ad refresh interval has been reset")
        }

        try {
            adListener?.onAdViewLoaded(this as CASBannerView)
        } catch (e: Throwable) {
            Logger.logError(e, buildMessage("BannerView On Banner ready", ": "), "CAS.AI", e)
        }
        refreshVisibility()
    }

    /**
     * Measures the first child if it is present and not GONE; otherwise it reserves the size's
     * pixel dimensions so the slot keeps its space before an ad arrives. The result is raised to
     * the suggested minimum, then resolved against the parent's specs.
     */
    final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var childWidth: Int
        var childHeight: Int
        val child = getChildAt(0)
        if (child != null && child.visibility != View.GONE) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            childWidth = child.measuredWidth
            childHeight = child.measuredHeight
        } else {
            val size = size
            val context = context
            childHeight = size.heightPixels(context)
            childWidth = size.widthPixels(context)
        }

        childWidth = max(childWidth, suggestedMinimumWidth)
        childHeight = max(childHeight, suggestedMinimumHeight)
        setMeasuredDimension(
            View.resolveSize(childWidth, widthMeasureSpec),
            View.resolveSize(childHeight, heightMeasureSpec)
        )
    }

    /**
     * Only the first child is placed, using the gravity property. With a height of 200, a child
     * height of 50 and no padding, CENTER_VERTICAL gives childTop 150 / 2 = 75. Horizontal
     * centering subtracts both paddings before halving; any horizontal gravity other than center
     * or RIGHT keeps the child at paddingLeft.
     */
    final override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val child = getChildAt(0)
        if (child == null || child.visibility == View.GONE) {
            return
        }
        val childTop: Int
        var childLeft: Int
        val width = child.measuredWidth
        val height = child.measuredHeight
        val gravity = gravity

        when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.CENTER_VERTICAL -> {
                childTop = paddingTop + max(0, b - t - height) / 2
            }
            Gravity.BOTTOM -> {
                childTop = b - t - paddingBottom - height
            }
            else -> {
                childTop = paddingTop
            }
        }

        childLeft = paddingLeft
        when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.CENTER_HORIZONTAL -> {
                childLeft += max(0, r - l - childLeft - paddingRight - width) / 2
            }
            Gravity.RIGHT -> {
                childLeft = r - l - paddingRight - width
            }
        }

        child.layout(childLeft, childTop, width + childLeft, height + childTop)
    }

    final override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        refreshVisibility()
    }

    /**
     * windowVisible is stored here because refreshVisibility checks it alongside isShown.
     */
    final override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        windowVisible = visibility == VISIBLE
        refreshVisibility()
    }

    private fun refreshVisibility() {
        // While hidden, refresh stops and the ad is hidden; a MEDIUM_RECTANGLE refresh deferred by
        // RefreshJob is loaded now if the current ad is refreshable.
        if (!windowVisible || !isShown) {
            refreshJob?.cancel()
            refreshJob = null

            currentAd?.hide(this)
            if (pendingHiddenLoad && refreshInterval > 0) {
                val nextAd = currentAd
                if (nextAd?.isRefreshable() == true) {
                    pendingHiddenLoad = false
                    if (AdsCore.isDebugMode) logBanner("Try load new ad on hidden")
                    requestLoad()
                }
            }
            return
        }

        val currentAd = currentAd
        val manager = manager
        // When banners are disabled in the manager, tryLoadAd is still called and no ad is
        // attached.
        if (manager != null && !manager.isEnabled(AdType.Banner)) {
            tryLoadAd()
            return
        }
        // No ad, or an ad that cannot attach, triggers a load with autoload on, or a
        // CODE_NOT_READY report without it.
        if (currentAd == null || !currentAd.attach(this)) {
            if (isAutoloadEnabled) {
                if (AdsCore.isDebugMode) logBanner("Try load ad after container view presented but Ad not ready")
                requestLoad()
            } else {
                onBannerEmpty(AdError(AdError.CODE_NOT_READY))
            }
            return
        }
        // With refresh below 5 or a non-refreshable ad, the impression is recorded 10 seconds
        // later and no refresh job runs.
        if (refreshInterval < 5 || !currentAd.isRefreshable()) {
            CASHandler.main(10000L) {
                currentAd.recordCurrentImpression()
            }
            refreshJob?.cancel()
            refreshJob = null
            return
        }
        if (refreshJob?.isActive() != true) {
            // A countdown already below zero means it ran out while the ad was hidden, so a new ad
            // is loaded instead of restarting the job.
            if (refreshCountdown < 0) {
                if (AdsCore.isDebugMode) logBanner("Refresh job restored but impression already done.")
                requestLoad()
                return
            }
            refreshJob = CASHandler.post(1000L, refreshTask)
        }
    }

    override fun onLoaded(agent: MediationAgent) {
        // Only results for the current presenter's agent count; an AdResultTask with no content
        // and no error re-runs attachAd on the current ad.
        if (agent == currentAd?.agent) {
            CASHandler.main(AdResultTask())
        }
    }

    /**
     * Detaches the agent's load listener so it stops reporting, then drops the current ad and
     * reloads when autoload is on.
     */
    override fun onFailedToLoad(agent: MediationAgent) {
        loading = false
        agent.log("The ad has ended, the next ad is loading.")
        agent.loadListener = null
        retryLoad(AdError.CODE_NOT_READY, isAutoloadEnabled)
    }

    override fun onClicked() {
        adListener?.onAdViewClicked(this as CASBannerView)
    }

    override fun onAdRevenuePaid(ad: AdStatusHandler) {
        adListener?.onAdViewPresented(this as CASBannerView, ad)
    }

    /**
     * Hides the view and releases the current presenter; loading is cleared so it does not block a
     * later request.
     */
    open fun destroy() {
        visibility = GONE
        loading = false
        currentAd?.let {
            currentAd = null
            it.hide(this)
            it.destroy()
        }
    }

    internal fun onBannerReady(newContent: BannerPresenter) {
        // When readyFlag was already set, content from a LastPageBannerAgent is ignored so it does
        // not replace the ad waiting to be attached. Listeners move from the old presenter to the
        // new one before attachAd is posted.
        if (readyFlag.getAndSet(true) && newContent.agent is LastPageBannerAgent) {
            return
        }
        currentAd?.let {
            it.setLoadListener(null)
            it.callback = null
        }

        newContent.setLoadListener(this)
        newContent.callback = this

        CASHandler.main { attachAd(newContent) }
    }

    internal fun onBannerEmpty(error: AdError) {
        loading = false
        // Failures reach the listener only while nothing is shown; with an ad attached, the
        // current ad stays and no error is reported.
        if (currentAd == null) {
            CASHandler.main(
                AdResultTask(error = error)
            )
        }
    }

    /**
     * Destroys the given presenter, then either reloads or calls onAdViewFailed when an error is
     * set; with no error it re-attaches currentAd.
     */
    private inner class AdResultTask constructor(
        private val content: BannerPresenter? = null,
        private val error: AdError? = null,
        private val reloadAfterError: Boolean = false
    ) : Runnable {
        override fun run() {
            content?.let {
                it.hide(this@BannerViewImpl)
                it.destroy()
            }
            if (error != null) {
                if (reloadAfterError) {
                    tryLoadAd()
                } else {
                    adListener?.onAdViewFailed(this@BannerViewImpl as CASBannerView, error)
                }
            } else {
                currentAd?.let { attachAd(it) }
            }
        }
    }

    /**
     * Returning true keeps the job scheduled and false ends it. Ticks are passed over, with the
     * job kept alive, while ads are disabled or the presenter has paused refresh. Every other tick
     * lowers refreshCountdown, and the impression is recorded at half the interval: with an
     * interval of 30 this happens when the count reaches 15. Below zero the job ends and a new ad
     * is loaded, except for MEDIUM_RECTANGLE, which only sets pendingHiddenLoad.
     */
    private class RefreshJob constructor(
        private val view: WeakReference<BannerViewImpl>
    ) : CASRepetitiveJob() {
        override fun invoke(): Boolean {
            val view = view.get() ?: return false
            if (AdsCore.isAdsDisabled) return true
            val manager = view.manager
            if (manager != null && !manager.isEnabled(AdType.Banner)) {
                if (AdsCore.isDebugMode) {
                    view.logBanner("Refresh ad job canceled: Banner manager is disabled")
                }
                view.retryLoad(AdError.CODE_MANAGER_IS_DISABLED, true)
                return false
            }
            val currentAd = view.currentAd
            if (currentAd == null) {
                if (AdsCore.isDebugMode) {
                    view.logBanner("Refresh ad job canceled: Banner ad wrapper is lost")
                }
                return false
            }
            if (currentAd.isRefreshPaused()) return true

            if (view.refreshInterval < 5) {
                if (AdsCore.isDebugMode) {
                    view.logBanner("Refresh ad job canceled by user configuration")
                }
                return false
            }
            view.refreshCountdown--
            if (view.refreshCountdown == view.refreshInterval / 2) {
                currentAd.recordCurrentImpression()
            }
            if (view.refreshCountdown >= 0) return true

            if (view.size == AdSize.MEDIUM_RECTANGLE) {
                view.pendingHiddenLoad = true
            } else {
                view.requestLoad()
            }
            return false
        }
    }
}
