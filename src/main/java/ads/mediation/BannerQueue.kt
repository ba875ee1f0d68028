/*
 * Keeps a list of weakly held banner views of one size that wait for an ad from this request
 * manager, and serves the most recently added view first. Views join through addToQueue, which
 * prunes the list and restarts loading; resetAutoRetry pops views from the end and hands one a
 * BannerPresenter built from an agent taken with takeAgent. onFillFailed and loadMatchingSize
 * compact the same list in place, and createCopy moves live views to a new queue before releasing
 * this one. Every method reads and rewrites this one unsynchronized ArrayList.
 */
package ads.mediation

import ads.integration.CasSettings
import lorveno.BannerPresenter
import app.lastpage.LastPageBannerAgent
import com.velvovik.internal.impl.BannerViewImpl
import com.velvovik.sdk.AdError
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdType
import com.velvovik.sdk.LastPageAdContent
import com.velvovik.sdk.mediation.MediationBannerAgent
import logging.Logger
import logging.buildMessage
import android.util.Log
import java.lang.ref.WeakReference
import session.AdsCore

internal class BannerQueue(
    type: AdType, data: CasSettings, floors: FloatArray, private val adSize: AdSize,
) : AdRequestManager(type, data, floors, adSize) {

    override fun requestSize(): AdSize = adSize

    override fun getTypeName() = buildMessage("Banner").append(adSize).toString()

    /**
     * Weak references let waiting views be garbage-collected; each pass over the list drops
     * cleared entries.
     */
    private val loadQueue = ArrayList<WeakReference<BannerViewImpl>>()

    override fun updateWith(data: CasSettings, floors: FloatArray): AdRequestManager {
        return createCopy(data, floors)
    }

    fun createCopy(data: CasSettings, floors: FloatArray): BannerQueue {
        val copy = BannerQueue(adType, data, floors, adSize)
        copy.setInternalAdManager(getInternalAdManager())
        // Views are popped from the end, so the copy receives them in reverse order, and each
        // addToQueue on the copy restarts its loading; release() runs only after this list is
        // empty.
        var container = loadQueue.removeLastOrNull()
        while (container != null) {
            container.get()?.let { view ->
                copy.addToQueue(view, null)
            }
            container = loadQueue.removeLastOrNull()
        }
        release()
        return copy
    }

    override fun resetAutoRetry() {
        super.resetAutoRetry()
        while (true) {
            val container = loadQueue.removeLastOrNull() ?: break
            val view = container.get() ?: continue
            // A view whose size or manager no longer matches is left out of the queue and asked to
            // load on its own.
            if (view.size != adSize || view.manager != getInternalAdManager()) {
                Log.println(
                    Log.WARN, "CAS.AI", "${getTypeName()} " +
                            "Invalid view removed from queue " +
                            "with size ${view.size} " +
                            "and manager ${view.manager?.managerID}"
                )
                view.tryLoadAd()
                continue
            }
            val agent = takeAgent(true) as? MediationBannerAgent

            // With no usable agent the view goes back in the queue to wait.
            if (agent == null) {
                Logger.print(getTypeName(), ' ', "Loaded invalid banner", Log.WARN, "CAS.AI")
                addToQueue(view, null)
                return
            }

            if (agent.getView() != null) {
                view.onBannerReady(BannerPresenter(agent, this))
                // Other views are still waiting, so a fresh load starts for the next one.
                if (loadQueue.isNotEmpty()) {
                    resetLoadState()
                    startLoading()
                }
                return
            }

            agent.warning("Show failed: view is Null")
            // An agent without a view gets a 120_000 ms (two-minute) error delay and is disposed,
            // and the view is queued again.
            agent.setErrorDelay("View is Null", 120_000L)
            agent.safeDisposeAd()
            addToQueue(view, null)
            return
        }
        // Reached only when the queue empties without serving any view, because every entry was
        // cleared or mismatched.
        if (AdsCore.isDebugMode) {
            Logger.print(
                getTypeName(), ' ', "Loaded but listener of Banner Container is not found",
                Log.DEBUG, "CAS.AI"
            )
        }
    }

    override fun retryLoad() {
        // Loading is retried only while some view waits.
        if (loadQueue.isNotEmpty()) {
            startLoading()
        }
    }

    override fun onFillFailed(errorCode: Int) {
        super.onFillFailed(errorCode)
        val error = AdError(errorCode)
        val lastPage = getInternalAdManager()?.lastPageAdContent

        // Compact the queue in place, keeping only the entries that pass the check
        val size = loadQueue.size
        var writeIndex = 0
        for (readIndex in 0 until size) {
            val container = loadQueue[readIndex]
            val view = container.get()
            if (view != null && view.manager == getInternalAdManager()) {
                // A view of this size is shown the last-page content when the manager has some,
                // otherwise told the fill failed, and stays queued only if autoload is on; views
                // of another size, of another manager or already cleared are dropped without
                // notice.
                val keep = if (view.size == adSize) {
                    if (lastPage != null) {
                        showLastPage(lastPage, view)
                    } else {
                        view.onBannerEmpty(error)
                    }

                    view.isAutoloadEnabled
                } else {
                    false
                }
                if (keep) {
                    if (writeIndex != readIndex) {
                        loadQueue[writeIndex] = container
                    }
                    writeIndex++
                }
            }
        }
        if (writeIndex < loadQueue.size) {
            // Removing the tail backwards avoids shifting elements: with size 5 and writeIndex 2,
            // indices 4, 3 and 2 are removed.
            for (index in loadQueue.lastIndex downTo writeIndex) {
                loadQueue.removeAt(index)
            }
        }
    }

    private fun showLastPage(content: LastPageAdContent, view: BannerViewImpl) {
        @Suppress("TooGenericExceptionCaught")
        try {
            val context = view.context
            val lastPageBanner = LastPageBannerAgent(
                context, content, getWaterfallManager()
            )
            view.onBannerReady(BannerPresenter(lastPageBanner, this))
        } catch (e: Throwable) {
            Logger.logError(e, buildMessage("Banner LastPage impression error", ": "), "CAS.AI", e)
        }
    }

    /**
     * With a queue of [A 320x50, B 300x250] and size 300x250, B is asked to load and leaves the
     * queue, which becomes [A].
     */
    fun loadMatchingSize(size: AdSize) {
        val queueSize = loadQueue.size
        var writeIndex = 0
        for (readIndex in 0 until queueSize) {
            val container = loadQueue[readIndex]
            val view = container.get()
            if (view != null && view.manager == getInternalAdManager()) {
                val matchSize = view.size == size

                if (matchSize) {
                    view.tryLoadAd()
                }

                if (!matchSize) {
                    if (writeIndex != readIndex) {
                        loadQueue[writeIndex] = container
                    }
                    writeIndex++
                }
            }
        }
        if (writeIndex < loadQueue.size) {
            for (index in loadQueue.lastIndex downTo writeIndex) {
                loadQueue.removeAt(index)
            }
        }
    }

    fun addToQueue(container: BannerViewImpl, presenter: BannerPresenter? = null) {
        // Drop released views, views of other managers and this container itself
        val size = loadQueue.size
        var writeIndex = 0
        for (readIndex in 0 until size) {
            val reference = loadQueue[readIndex]
            val view = reference.get()
            // Dropping the container here means adding a view that is already queued moves it to
            // the end instead of duplicating it.
            if (view != null && view.manager == getInternalAdManager() && view != container) {
                if (writeIndex != readIndex) {
                    loadQueue[writeIndex] = reference
                }
                writeIndex++
            }
        }
        if (writeIndex < loadQueue.size) {
            for (index in loadQueue.lastIndex downTo writeIndex) {
                loadQueue.removeAt(index)
            }
        }
        // These checks run after pruning, so a rejected container has still been taken out of the
        // queue.
        if (container.size != adSize) {
            Logger.print(getTypeName(), ' ', "Try load not match ad size", Log.WARN, "CAS.AI")
            return
        }
        val manager = getInternalAdManager()
        if (manager == null || container.manager != manager) {
            Logger.print(getTypeName(), ' ', "Try load not match mediation manager", Log.WARN, "CAS.AI")
            return
        }

        // The previous presenter's impression is completed only once the view is accepted.
        presenter?.completeImpression()
        loadQueue.add(WeakReference(container))
        // With banners disabled the view stays queued and is told it is empty, and no loading
        // starts.
        if (!manager.isEnabled(AdType.Banner)) {
            container.onBannerEmpty(AdError(AdError.CODE_MANAGER_IS_DISABLED))
            return
        }

        container.context?.let { setContext(it) }

        // While the view has no ready ad and waterfall or bidding units exist, last-page content
        // is shown in the meantime.
        if (!container.isAdReady && (getWaterfallManager().getUnits().isNotEmpty()
                    || getBiddingManager().getUnits().isNotEmpty())
        ) {
            manager.lastPageAdContent?.let {
                showLastPage(it, container)
            }
        }
        // Each accepted add restarts loading from a reset state.
        resetLoadState()
        startLoading()
    }
}
