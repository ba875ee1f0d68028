/*
 * Banner form of MediationAgent, where a load counts as cached only when the subclass supplies a
 * View, and the fullscreen show, close and shown hooks do nothing. Setting size also records which
 * standard size it is closest to, and the layout helpers turn that into pixel LayoutParams using
 * the agent's context. Show errors are turned into load failures, and views are detached from
 * their parent when destroyed on the main thread.
 */
package com.velvovik.sdk.mediation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.velvovik.sdk.AdError
import com.velvovik.sdk.AdSize
import java.util.concurrent.atomic.AtomicBoolean
import ads.mediation.UnitManager

abstract class MediationBannerAgent(var refreshable: Boolean) : MediationAgent() {

    constructor() : this(true)

    var sizeId = -1

    var size = AdSize.BANNER
        set(value) {
            field = value
            val resize = value.findClosestSize()
            // For example, a size whose findClosestSize is LEADERBOARD gives sizeId 1, and one
            // matching none of the three gives -1.
            sizeId = when (resize) {
                AdSize.BANNER -> 0
                AdSize.LEADERBOARD -> 1
                AdSize.MEDIUM_RECTANGLE -> 2
                else -> -1
            }
        }

    internal var refreshPaused = AtomicBoolean(false)

    override fun isAdCached(): Boolean {
        return super.isAdCached() && getView() != null
    }

    /**
     * Get banner ad View
     */
    abstract fun getView(): View?

    /**
     *  Inject method call for show banner Ad.
     */
    open fun impressionComplete() {}

    @Deprecated("Use resume instead")
    override fun showAd() {
        // Banners no need showAd Event
    }

    override fun onDestroyMainThread(target: Any) {
        if (target is View) { // Check remove from parent
            val parent = target.parent as? ViewGroup
            if (parent != null) {
                parent.removeView(target)
                log("View removed from parent on Destroy")
            }
        }
    }

    /**
     * Inject method call when Banner Shown with pause.
     */
    open fun pause() {}

    fun setRefreshTimerPause(paused: Boolean) {
        refreshPaused.set(paused)
    }

    open fun resume() {
        // showAd is an empty override here, so resume does nothing unless a subclass overrides
        // showAd or resume.
        showAd()
    }

    override fun onAdClosed() {
        // Banners no need AdClosed Event
    }

    override fun onAdShown() {
        // Now AdShown event is meaningless for banners
    }

    @Deprecated("For Banners use onAdFailedToLoad() instead.", ReplaceWith("onAdFailedToLoad(error, AdError.CODE_INTERNAL_ERROR, -1.0f)", "com.velvovik.sdk.AdError"))
    final override fun showFailed(error: String) {
        onAdFailedToLoad(error, AdError.CODE_INTERNAL_ERROR, -1f)
    }

    fun createLayoutParams(): RelativeLayout.LayoutParams {
        val context = context

        // A known sizeId replaces size with that standard size, so a size closest to BANNER is
        // laid out at exact BANNER pixels. A sizeId of -1 keeps size as set.
        val resize = when (sizeId) {
            0 -> AdSize.BANNER
            1 -> AdSize.LEADERBOARD
            2 -> AdSize.MEDIUM_RECTANGLE
            else -> size
        }

        return RelativeLayout.LayoutParams(
            resize.widthPixels(context),
            resize.heightPixels(context)
        )
    }

    fun createAdaptiveLayout(): ViewGroup.LayoutParams {
        val context = context
        val height = size.height

        return ViewGroup.LayoutParams(
            size.widthPixels(context),
            if (height > 250) AdSize.MEDIUM_RECTANGLE.heightPixels(context)
            else size.heightPixels(context)
        )
    }

    fun createWrapContentParams(): RelativeLayout.LayoutParams {
        return createLayoutParams()
    }

    internal final override fun initManager(manager: UnitManager, ecpm: Double, netInfo: MediationInfo) {
        super.initManager(manager, ecpm, netInfo)
        // Applied after super so that the manager's ad size, when set, overrides the default and
        // recomputes sizeId.
        manager.adSize?.let { size = it }
    }
}
