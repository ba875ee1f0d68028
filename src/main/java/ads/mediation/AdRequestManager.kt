/*
 * Builds and runs mediation for one ad type. At construction it turns remote provider settings and
 * per-provider floors into a bidding manager and a waterfall config, and both of them hold this
 * object as their owner. startLoading starts both; once both report idle, resolveWinner compares
 * the best cached bid with the ready waterfall agent, then either tells bidding it won or lost or
 * reports a fill failure. Load results reach listeners through the linked event chains on the
 * attached MediationManagerImpl, and the private state integer keeps loaded and failed events from
 * repeating. A failed fill schedules a weakly held retry whose delay grows each time, and
 * updateWith replaces the whole manager when settings change.
 */
package ads.mediation

import android.content.Context
import android.util.Log

import com.velvovik.basement.CASHandler
import com.velvovik.basement.CASJob
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.sdk.AdError
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdType
import com.velvovik.sdk.CAS
import com.velvovik.sdk.bidding.BiddingUnit
import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationInternalEvents
import com.velvovik.sdk.mediation.MediationUnit

import java.lang.ref.WeakReference

import ads.integration.CasSettings
import ads.integration.WeakReferenceDelegate
import ads.integration.errorMessage
import ads.integration.loadTimeout

import bidding.BiddingManager
import bidding.CrossMediationUnit
import logging.Logger.print as printLog

import session.AdapterRegistry
import session.AdsCore

internal open class AdRequestManager(
    type: AdType,
    remoteData: CasSettings,
    floors: FloatArray,
    size: AdSize?
) {

    val adType = type

    /**
     * Held weakly through the delegate, so this manager does not keep a Context alive; getContext
     * may return null once the context is collected.
     */
    protected var weakContext by WeakReferenceDelegate<Context>(null)
    private var internalAdManager: MediationManagerImpl? = null

    /**
     * Price floor for the current request: startLoading and resolveWinner reset it to 0.0, and
     * only applyFloor raises it.
     */
    var floor = 0.0
        private set

    private val waterfallManager: MediationConfig
    private val biddingManager: BiddingManager

    /**
     * Pending automatic retry posted by onFillFailed, cancelled before any new load and on
     * release. retryCount grows by one per scheduled retry and only resetAutoRetry clears it, so
     * each wait is longer than the last.
     */
    private var retryJob: CASJob? = null
    private var retryCount = 0

    /**
     * Load state: 1 after a loaded event, 2 after a failed event, 3 after notifyLoadRejected, 4
     * when loading was asked before the internal manager was initialized, 0 otherwise.
     * notifyLoaded and onFillFailed check it so listeners get each outcome only once.
     */
    private var state = 0
    /**
     * Held weakly like the context; notifyStatus forwards each unit status change here before it
     * reaches the public listeners.
     */
    private var eventsHandler by WeakReferenceDelegate<MediationInternalEvents.Handler>(null)

    init {
        // For sized types the size's string form is appended; the result is used only in log
        // messages.
        val typeName = if (size != null) adType.name + size else adType.name
        val networks = ArrayList<Pair<NetworkInfo, Float>>()

        // Providers and floors are paired by index. A floor of -0.1 or less, or a null provider,
        // drops that slot, and floors beyond the provider list are ignored: floors [1.0, -1.0,
        // 0.5] with three providers keep the first and third.
        if (remoteData.outdated) {
            var i = 0
            val providers = remoteData.providers
            floors.forEach { floor ->
                if (i < providers.size && floor > -0.1f)
                    providers[i]?.let { networks.add(it to floor) }
                i++
            }
        }
        // The comparator takes right before left, so floors 0.5 and 2.0 come out as 2.0, 0.5; both
        // the bidding and waterfall lists below are built in this order.
        if (networks.size > 1) {
            // Highest floor first
            networks.sortWith { left, right -> right.second.compareTo(left.second) }
        }

        val biddingUnits = ArrayList<BiddingUnit>()
        for ((info, _) in networks) {
            // Networks with no registered adapter, or whose adapter state is 5, are skipped. An
            // adapter that throws while creating its bidding unit is logged and left out, so
            // construction still finishes.
            val adapter: MediationAdapter = AdapterRegistry.getAdapter(info.net) ?: continue
            if (adapter.state == 5) continue
            try {
                val unit = adapter.initBidding(adType.toFlag(), info, size)
                if (unit != null) {
                    biddingUnits += unit
                }
            } catch (t: Throwable) {
                Log.e("CAS.AI", "$typeName [${info.net}] $t")
            }
        }

        val waterfall = ArrayList<MediationUnit>()
        var requireHeader = false
        var endlessAllowed = 0
        for ((info, networkFloor) in networks) {
            val adapter: MediationAdapter =
                AdapterRegistry.getAdapter(info.net) ?: continue
            // A network already served by a bidding unit is not added to the waterfall too, so
            // each network is requested through at most one path.
            if (adapter.state == 5 || biddingUnits.containsNetwork(info.net)) continue
            if (adapter.state == 1) adapter.validateBeforeInit()

            // endlessAllowed ends up as the highest lvl among the networks added to the waterfall.
            if (info.lvl > endlessAllowed) {
                endlessAllowed = info.lvl
            }
            if (!requireHeader && info.net == "PSVTarget") {
                requireHeader = true
            }
            waterfall += WaterfallUnit(info, networkFloor.toDouble())
        }
        // When the specially named network is in the waterfall and remote settings allow it, one
        // more zero-priced unit for it, labelled "Endless", is appended last.
        if (requireHeader && remoteData.allowEndless != 0) {
            waterfall += WaterfallUnit(NetworkInfo("PSVTarget", "Endless"), 0.0)
        }

        // The level is cleared for rewarded ads and for waterfalls under six units. The count
        // includes the appended extra unit, so five networks plus that unit are enough to keep it.
        if (type == AdType.Rewarded || waterfall.size < 6) {
            endlessAllowed = 0
        }

        // Cross mediation units only connect to other bidders and are never used directly
        val activeBidding = ArrayList<BiddingUnit>()
        // A cross mediation unit is offered to the bidders until one accepts it via
        // tryConnectingMediation. It is dropped either way, and when no bidder accepts it only a
        // warning is logged.
        for (unit in biddingUnits) {
            if (unit is CrossMediationUnit) {
                if (biddingUnits.none { bidder ->
                        bidder.tryConnectingMediation(
                            unit.getMediation().lowercase(),
                            unit.networkInfo
                        )
                    }) {
                    Log.println(
                        Log.WARN, "CAS.AI",
                        "$typeName [${unit.network}] Cross mediation enable failed: ${unit.getMediation()}"
                    )
                }
                continue
            }
            activeBidding += unit
        }

        // Each unit is pointed back at the manager that holds it once both managers exist.
        biddingManager = BiddingManager(adType, activeBidding.toTypedArray(), this)
        waterfallManager = MediationConfig(adType, waterfall.toTypedArray(), endlessAllowed, this)

        for (unit in biddingManager.getUnits()) {
            unit.manager = biddingManager
        }
        for (unit in waterfallManager.getUnits()) {
            unit.manager = waterfallManager
        }

        if (AdsCore.isDebugMode) {
            Log.d(
                "CAS.AI", typeName +
                        if (activeBidding.isEmpty() && waterfall.isEmpty())
                            " Prepare plug"
                        else
                            " Init Bidding[${activeBidding.size}] and Waterfall[${waterfall.size}] networks"
            )
        }
    }

    fun setInternalAdManager(adManager: MediationManagerImpl?) {
        internalAdManager = adManager
    }

    /**
     * Cancels the pending retry, detaches the internal manager and cancels all bidding and
     * waterfall work. After this, isAdReady is false and no load events are sent, because those
     * paths need internalAdManager.
     */
    protected fun release() {
        retryJob?.cancel()
        retryJob = null

        internalAdManager = null
        biddingManager.cancelAll()
        waterfallManager.cancelAll()
    }

    fun getWaterfallManager() = waterfallManager
    fun getBiddingManager() = biddingManager

    open fun getTypeName(): String {
        return adType.name
    }

    fun getContext() = weakContext

    open fun requestSize(): AdSize? {
        return null
    }

    fun getInternalAdManager() = internalAdManager

    /**
     * True only when the internal manager is initialized, enables this type, and the request was
     * not rejected (state 3) while loadingMode is 5. Any one of last page content, a ready
     * waterfall agent or a ready bidding unit makes it true. With none of them, a rewarded manager
     * can still report ready through the interstitial manager when the settings allow cheaper
     * interstitials.
     */
    val isAdReady: Boolean
        get() {
            val adManager = internalAdManager
            if (adManager != null && adManager.isInitialized && adManager.isEnabled(adType)) {
                if (state == 3 && CAS.settings.loadingMode == 5) {
                    return false
                }
                return if (adManager.lastPageAdContent == null && waterfallManager.getReadyAgent() == null
                    && biddingManager.findBestReadyUnit() == null
                ) {
                    adType == AdType.Rewarded && CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
                            && adManager.interstitialManager.isAdReady
                } else {
                    true
                }
            }
            return false
        }

    /**
     * resolveWinner calls this when the waterfall wins: retry state is cleared first so the next
     * failure starts again from the shortest delay.
     */
    open fun resetAutoRetry() {
        retryJob?.cancel()
        retryJob = null
        retryCount = 0
        notifyLoaded()
    }

    /**
     * Any pending retry is cancelled first so a manual load does not race an automatic one. With
     * no internal manager nothing happens. If that manager is not initialized, state 4 is recorded
     * so that updateWith starts the replacement later.
     */
    fun startLoading() {
        retryJob?.cancel()
        retryJob = null

        val adManager = internalAdManager ?: return
        if (!adManager.isInitialized) {
            state = 4
            return
        }

        if (!adManager.isEnabled(adType)) {
            printLog(getTypeName(), ' ', "Request was rejected due to a disabled manager.", Log.WARN, "CAS.AI")
            // The disabled-manager failure is sent only when state is not already 2, so repeated
            // requests don't repeat it. Each listener's next node is read before the call and its
            // exceptions are logged, so one failing listener does not stop the rest.
            if (state != 2) {
                state = 2
                val error = errorMessage(AdError.CODE_MANAGER_IS_DISABLED)
                var node = adManager.onAdLoadEvent.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdFailedToLoad(adType, error)
                    } catch (t: Throwable) {
                        Log.e("CAS", "From event", t)
                    }
                    node = next
                }
            }
            return
        }

        // Cleared before bidding starts, so floors applied during the previous request do not
        // carry over.
        floor = 0.0
        biddingManager.startRequest(this)
        waterfallManager.load(this)
    }

    fun resetLoadState() {
        // State 4 is kept so that the start still owed after initialization is not lost.
        if (state == 4) return
        state = 0
    }

    open fun retryLoad() {
        if (CAS.settings.loadingMode != 5) {
            startLoading()
        }
    }

    /**
     * State becomes 3 even when no internal manager is attached. While it stays 3, notifyLoaded
     * sends nothing, and isAdReady is false when loadingMode is 5.
     */
    fun notifyLoadRejected() {
        state = 3
        val error = errorMessage(AdError.CODE_NOT_READY)
        val adManager = internalAdManager ?: return
        val events = adManager.onAdLoadEvent
        if (events != null) {
            var node = events.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(adType, error)
                } catch (t: Throwable) {
                    Log.e("CAS", "From event", t)
                }
                node = next
            }
        }
    }

    /**
     * Returns early until both bidding and waterfall are idle, so only the call made after the
     * last of them finishes reaches the decision.
     */
    fun resolveWinner() {
        if (!biddingManager.isIdle()) {
            if (AdsCore.isDebugMode) printLog(
                getTypeName(), ' ',
                "Wait of Bidding request", Log.DEBUG, "CAS.AI"
            )
            return
        }
        if (!waterfallManager.isIdle()) {
            if (AdsCore.isDebugMode) printLog(
                getTypeName(), ' ',
                "Wait of Waterfall request", Log.DEBUG, "CAS.AI"
            )
            return
        }
        floor = 0.0

        val bidding = biddingManager.findBestCachedUnit()
        val waterfall = waterfallManager.getReadyAgent()
        val biddingPrice = bidding?.cpm ?: 0.0
        if (waterfall != null) {
            val waterfallPrice = waterfall.cpm

            // The waterfall wins ties, a missing bid and any non-positive bid, and bidding is then
            // told the winning price and network.
            if (bidding == null || biddingPrice <= 0.0 || waterfallPrice >= biddingPrice) {
                if (AdsCore.isDebugMode) {
                    printLog(
                        getTypeName(), ' ',
                        if (bidding != null)
                            "Waterfall wins with price ${AdsCore.revenueFormat.format(waterfallPrice)}, Bidding ${AdsCore.revenueFormat.format(biddingPrice)}"
                        else
                            "Waterfall wins with price ${AdsCore.revenueFormat.format(waterfallPrice)}",
                        Log.DEBUG, "CAS.AI"
                    )
                }
                biddingManager.notifyLoss(waterfallPrice, waterfall.network)
                resetAutoRetry()
                return
            }

            if (AdsCore.isDebugMode) printLog(
                getTypeName(), ' ', "Bidding wins with price " +
                        "${AdsCore.revenueFormat.format(biddingPrice)}, " +
                        "Waterfall ${AdsCore.revenueFormat.format(waterfallPrice)}",
                Log.DEBUG, "CAS.AI"
            )

            // The winning bidder is charged the waterfall price plus a tenth of the gap: a bid of
            // 2.0 against a waterfall price of 1.0 gives 1.0 + 0.1 = 1.1.
            val nextPrice = ((biddingPrice - waterfallPrice) * 0.1) + waterfallPrice
            biddingManager.notifyWin(bidding, nextPrice)
            return
        }

        if (bidding != null) {
            if (AdsCore.isDebugMode) printLog(
                getTypeName(), ' ',
                "Bidding wins with price ${AdsCore.revenueFormat.format(biddingPrice)}",
                Log.DEBUG, "CAS.AI"
            )
            // With no waterfall agent, the price reported on the win comes from
            // waterfallManager.secondPrice applied to the bid.
            biddingManager.notifyWin(bidding, waterfallManager.secondPrice(biddingPrice))
        } else {
            if (AdsCore.isDebugMode) printLog(
                getTypeName(), ' ', "Bidding and Waterfall No Fill", Log.DEBUG, "CAS.AI"
            )
            // The highest positive error code among the waterfall agents is reported; if none is
            // positive, CODE_NO_FILL is used.
            var error = 0
            for (unit in waterfallManager.getUnits()) {
                if (unit is MediationAgent) {
                    if (error < unit.errorCode) {
                        error = unit.errorCode
                    }
                }
            }
            if (error > 0) {
                onFillFailed(error)
            } else {
                onFillFailed(AdError.CODE_NO_FILL)
            }
        }
    }

    fun setContext(context: Context?) {
        weakContext = context
    }

    fun notifyStatus(unit: MediationUnit, statusCode: Int) {
        eventsHandler?.onEvent(unit, statusCode)
        val adManager = internalAdManager ?: return
        val events = adManager.onStatusChanged
        if (events != null) {
            var node = events.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdStatusChanged(unit)
                } catch (t: Throwable) {
                    Log.e("CAS", "From event", t)
                }
                node = next
            }
        }
    }

    fun attachEventsHandler(handler: MediationInternalEvents.Handler?) {
        eventsHandler = handler
    }

    /**
     * Bidding is chosen only when its ready unit beats the waterfall price, with a missing
     * waterfall agent counted as -1.0. That unit's agent is handed out, its bid reset and the
     * unit's agent cleared. Otherwise the waterfall agent is returned, and consumeAgent is called
     * on it only when keepBackup is true. Returns null when neither side has an agent.
     */
    fun takeAgent(keepBackup: Boolean): MediationAgent? {
        val waterfall = waterfallManager.getReadyAgent()
        val bidding = biddingManager.findBestReadyUnit()
        if (bidding != null && (waterfall?.cpm ?: -1.0) < bidding.cpm) {
            val agent = bidding.agent
            if (agent != null) {
                bidding.initAgent(agent, biddingManager)
                bidding.resetBid()
                bidding.agent = null
                return agent
            }
        }

        if (waterfall != null) {
            if (keepBackup)
                waterfallManager.consumeAgent(waterfall)
            return waterfall
        }

        return null
    }

    /**
     * Keeps the highest floor seen so far; lower or equal values are ignored.
     */
    fun applyFloor(priceFloor: Double) {
        if (floor < priceFloor) {
            floor = priceFloor

            if (AdsCore.isDebugMode) printLog(
                getTypeName(), ' ',
                "Apply request floor ${AdsCore.revenueFormat.format(priceFloor)}",
                Log.DEBUG, "CAS.AI"
            )
        }
    }

    /**
     * Builds a new manager from the new settings with the same ad type and requestSize and moves
     * the internal manager over. The new manager is started when loading was waiting on
     * initialization or loadingMode is not 5, and this one is then released, so callers must
     * switch to the returned instance.
     */
    open fun updateWith(
        newData: CasSettings,
        floors: FloatArray
    ): AdRequestManager {
        val newManager = AdRequestManager(adType, newData, floors, requestSize())
        newManager.internalAdManager = internalAdManager
        if (state == 4 || CAS.settings.loadingMode != 5) {
            newManager.startLoading()
        }
        release()
        return newManager
    }

    private fun notifyLoaded() {
        // States 1 and 3 both suppress the event, so a loaded notice goes out once per load cycle
        // and never after a rejection.
        if (state != 1 && state != 3) {
            state = 1
            val adManager = internalAdManager ?: return
            val events = adManager.onAdLoadEvent
            if (events != null) {
                var node = events.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdLoaded(adType)
                    } catch (t: Throwable) {
                        Log.e("CAS", "From event", t)
                    }
                    node = next
                }
            }
        }
    }

    /**
     * If last page content exists, the failure is reported as loaded instead; otherwise the failed
     * event goes out only from state 0. A retry is then scheduled unless loadingMode is 5 or both
     * managers have no units.
     */
    open fun onFillFailed(error: Int) {
        val adManager = internalAdManager ?: return
        if (adManager.lastPageAdContent != null) {
            notifyLoaded()
        } else if (state == 0) {
            state = 2
            val casError = errorMessage(error)
            var node = adManager.onAdLoadEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(adType, casError)
                } catch (t: Throwable) {
                    Log.e("CAS", "From event", t)
                }
                node = next
            }
        }

        val settings = CAS.settings
        if (settings.loadingMode == 5)
            return

        val hasMore = waterfallManager.getUnits().isNotEmpty()
                || biddingManager.getUnits().isNotEmpty()
        if (!hasMore) return

        retryJob?.cancel()
        // The delay grows linearly with retryCount: if loadTimeout returned 30000, the retries
        // would wait 3000, 6000, 9000 ms and so on.
        retryCount++
        val waitTime = loadTimeout(settings) / 10L * retryCount

        if (AdsCore.isDebugMode) printLog(
            getTypeName(), ' ',
            "Wait of automatic request after $waitTime ms", Log.DEBUG, "CAS.AI"
        )

        // The posted task holds only a weak reference, so it does not keep an otherwise
        // unreferenced manager alive; if the manager has been collected, automaticRetry does
        // nothing.
        val weakRef = WeakReference(this)
        retryJob = CASHandler.post(waitTime) { automaticRetry(weakRef) }
    }

    private fun automaticRetry(weakRef: WeakReference<AdRequestManager>) {
        val manager = weakRef.get() ?: return
        if (AdsCore.isDebugMode) printLog(
            manager.getTypeName(), ' ',
            "Automatic request retry ${manager.retryCount}", Log.DEBUG, "CAS.AI"
        )
        manager.retryLoad()
    }

    /**
     * Compares against bidding unit network names, first mapping two waterfall network names to
     * the names their bidding units use.
     */
    private fun List<MediationUnit>.containsNetwork(network: String): Boolean {
        val name = when (network) {
            "AppLovin" -> "MAX"
            "Fyber" -> "FairBid"
            else -> network
        }
        for (unit in this) {
            if (unit.network == name) {
                return true
            }
        }
        return false
    }
}
