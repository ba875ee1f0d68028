/*
 * Holds the bidding units of one ad type and connects them to an AdRequestManager controller.
 * startRequest creates a BidRequestTask that collects bids, which come back through onBidSuccess
 * and onUnitUpdated. When the task finishes, the controller resolves a winner. For a winner,
 * notifyWin sends a win notice with a clearing price, and loadUnit then loads its content through
 * a RequestTimeoutJob, whose result arrives in onLoaded or onFailedToLoad. requestTask and loader
 * together decide whether the manager is idle, and cancelAll resets both along with every unit's
 * agent and bid.
 */
package bidding

import android.content.Context
import android.util.Log
import ads.mediation.AdRequestManager
import ads.mediation.MediationAgentListener
import ads.mediation.UnitManager
import ads.mediation.RequestTimeoutJob
import com.velvovik.basement.CASHandler
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdType
import com.velvovik.sdk.bidding.AuctionNotice
import com.velvovik.sdk.bidding.BiddingError
import com.velvovik.sdk.bidding.BiddingResponseListener
import com.velvovik.sdk.bidding.BiddingUnit
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationUnit
import org.json.JSONObject
import session.AdsCore

internal class BiddingManager(
    override val adType: AdType,
    private val units: Array<BiddingUnit>,
    private val controller: AdRequestManager
) : UnitManager, MediationAgentListener {

    /**
     * Non-null while a bid pass is running; cleared by onTaskFinished for the matching task or by
     * cancelAll.
     */
    private var requestTask: BidRequestTask? = null
    /**
     * Tracks the content load of the winning agent; while it is active, the manager is not idle.
     */
    private var loader = RequestTimeoutJob()

    override val adSize: AdSize? get() {
        return controller.requestSize()
    }

    override val context: Context? get() {
        return controller.getContext()
    }

    internal fun getTag(): String {
        return "${controller.getTypeName()} Bidding"
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        logUnitState(Log.DEBUG, agent.network) { "Winner content failed to load: ${agent.error}" }
        loader.cancel()
        agent.loadListener = null
        findUnitByAgent(agent)?.let { unit ->
            if (agent.statusCode == 4) {
                agent.loadListener = unit
                unit.onRequestTimeout()
            } else {
                unit.onRequestFailed(agent.error, agent.errorCode, 360000)
            }
        }
        // The controller is asked to load again however the unit was handled, including when no
        // unit owns the agent.
        controller.startLoading()
    }

    fun findUnitByAgent(agent: MediationAgent): BiddingUnit? {
        for (unit in units) {
            if (unit.agent == agent) return unit
        }
        return null
    }

    override fun onLoaded(agent: MediationAgent) {
        logUnitState(Log.DEBUG, agent.network) { "Winner content loaded" }
        loader.cancel()
        agent.loadListener = null
        findUnitByAgent(agent)?.let { unit ->
            val notification = AuctionNotice(
                102,
                unit.cpm,
                unit.network
            )
            // Every other cached unit receives a loss notice priced at the winner's cpm.
            sendLossNotices(unit, notification)
        }
        controller.resetAutoRetry()
    }

    fun onBidSuccess(unit: BiddingUnit) {
        controller.notifyStatus(unit, 1)
        logUnitState(Log.DEBUG, unit.network) {
            if (unit.getDemandSource() != unit.network) {
                "Bid success: ${AdsCore.revenueFormat
                    .format(unit.cpm)} [${unit.lastResponseTime} ms] from ${unit.getDemandSource()}"
            } else {
                "Bid success: ${AdsCore.revenueFormat
                    .format(unit.cpm)} [${unit.lastResponseTime} ms]"
            }
        }

        // acceptBid returns a non-null Boolean, so the run branch executes only when no task
        // exists; the bid then goes straight to the floor and to winner resolution.
        requestTask?.let {
            it.acceptBid(unit)
        } ?: run {
            controller.applyFloor(unit.cpm)
            controller.resolveWinner()
        }
    }

    fun findBestReadyUnit(): BiddingUnit? {
        val isNetworkConnected = AdsCore.networkState.isConnected

        var bestUnit: BiddingUnit? = null
        for (unit in units) {
            // The negated comparison lets a later unit with equal cpm replace the current best:
            // with cpm 2.0 and then 2.0, the second unit wins.
            if (unit.isAdCached() && (bestUnit == null || !(bestUnit.cpm > unit.cpm))) {
                unit.agent?.let { agent ->
                    if (agent.isAdCached()) {
                        // Without a network connection, a unit is eligible only if its agent
                        // allows showing without a network.
                        if (!isNetworkConnected && !agent.isShowWithoutNetwork()) {
                            agent.log("Ready but show are not allowed without network connection")
                        } else {
                            bestUnit = unit
                        }
                    }
                }
            }
        }
        return bestUnit
    }

    fun findBestCachedUnit(): BiddingUnit? {
        var bestUnit: BiddingUnit? = null
        for (unit in units) {
            if (unit.isAdCached() && (bestUnit == null || !(bestUnit.cpm > unit.cpm))) {
                bestUnit = unit
            }
        }
        return bestUnit
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun logStateVerbose(message: () -> String) {
        if (AdsCore.isDebugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "${getTag()} ${message()}")
        }
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun logUnitState(priority: Int, network: String, message: () -> String) {
        if (AdsCore.isDebugMode) {
            Log.println(priority, "CAS.AI", "${getTag()} [$network] ${message()}")
        }
    }

    fun getController(): AdRequestManager {
        return controller
    }

    fun getUnits(): Array<BiddingUnit> {
        return units
    }

    fun isIdle(): Boolean = requestTask == null && !loader.isActive()

    /**
     * The parameter shadows the controller property, so the context and the floor below come from
     * the argument.
     */
    fun startRequest(controller: AdRequestManager) {
        if (isIdle()) {
            if (units.isEmpty()) {
                logStateVerbose { "Skip empty request" }
                return
            }
            logStateVerbose { "Begin request" }
            val context = controller.getContext() ?: AdsCore.getContextService().context
            requestTask = BidRequestTask(this, context)
        } else {
            // While the manager is busy, only the floor is refreshed from the best cached bid, and
            // the existing task, if any, is posted again.
            findBestCachedUnit()?.let {
                controller.applyFloor(it.cpm)
            }
        }
        // When only the loader is active, requestTask is null and nothing is posted.
        requestTask?.let { CASHandler.post(it) }
    }

    fun onTaskFinished(task: BidRequestTask) {
        // The identity check keeps a stale task from clearing a newer one.
        if (task == requestTask) {
            requestTask = null
            controller.resolveWinner()
        } else {
            logStateVerbose { "Request Task mismatch" }
        }
    }

    fun cancelAll() {
        loader.cancel()
        requestTask?.let {
            // Detaching makes any run already posted for the old task return at once.
            it.detach()
            requestTask = null
        }
        for (unit in units) {
            unit.agent?.let { agent ->
                agent.safeDisposeAd()
                agent.loadListener = null
                agent.manager = null
                unit.agent = null
            }
            unit.resetBid()
        }
    }

    fun onUnitUpdated(unit: BiddingUnit) {
        notifyStatus(unit)
        requestTask?.onBidLoaded(unit)
    }

    private fun loadUnit(unit: BiddingUnit) {
        try {
            // Reuses the unit's agent when there is one and registers this manager as its load
            // listener, so results come back to onLoaded or onFailedToLoad.
            val agent = unit.agent ?: unit.initAgent()
            unit.initAgent(agent, this)
            agent.loadListener = this
            if (agent.statusCode == 2) {
                logUnitState(Log.VERBOSE, unit.network) { "Wait of Ad content loaded" }
            } else if (agent.isAdCached()) {
                logUnitState(Log.VERBOSE, unit.network) { "Ready to present Ad content" }
                // A cached agent completes at once through onLoaded, which sends the loss notices
                // without scheduling a load.
                onLoaded(agent)
            } else {
                logUnitState(Log.VERBOSE, unit.network) { "Begin load Ad content" }
                loader.schedule(agent)
            }
        } catch (e: Throwable) {
            logWarning("Load content failed: $e", unit)
            loader.cancel()
            // A thrown error marks the unit failed, reports its status and restarts loading in the
            // controller.
            unit.onRequestFailed(e.toString(), 0, 360000L)
            controller.notifyStatus(unit, 1)
            controller.startLoading()
        }
    }

    fun notifyWin(winner: BiddingUnit, curCpm: Double) {
        // The clearing price is the highest cpm strictly between curCpm and the winner's cpm. With
        // curCpm 2.0, a winner at 5.0 and others at 3.0 and 6.0, it becomes 3.0.
        var clearPrice = curCpm
        for (unit in units) {
            if (unit != winner && clearPrice < unit.cpm && unit.cpm < winner.cpm) {
                clearPrice = unit.cpm
            }
        }
        // A price still near zero falls back to 80 percent of the winner's cpm, so a winner at 5.0
        // with curCpm 0 and no other units below it gives 4.0.
        if (clearPrice < 0.0001) clearPrice = winner.cpm * 0.8

        logUnitState(Log.VERBOSE, winner.network) {
            "Send Win notice, clearing price: " + AdsCore.revenueFormat.format(clearPrice)
        }
        winner.sendWinNotice(clearPrice, object : BiddingResponseListener {

            override fun onBidRequestFailed(error: BiddingError) {
                logWarning("Failed Win notice: ${error.message} Code: ${error.code}", winner)
                // Content loads whether the win notice succeeds or fails.
                loadUnit(winner)
            }

            override fun onBidResponse(response: JSONObject) {
                logUnitState(Log.VERBOSE, winner.network) { "Response Win notice" }
                loadUnit(winner)
            }
        })
    }

    fun notifyLoss(curCpm: Double, net: String) {
        val auctionNotice = AuctionNotice(
            103,
            curCpm,
            net
        )
        // Passing no winner sends the notice to every cached unit.
        sendLossNotices(null, auctionNotice)
    }

    private fun sendLossNotices(win: BiddingUnit?, auctionNotice: AuctionNotice) {
        val log = StringBuilder("Send Loss notice, clearing price ")
            .append(AdsCore.revenueFormat.format(auctionNotice.price))
            .append(':')
        for (unit in units) {
            // Each unit is guarded separately, so one failing notice does not stop the rest.
            try {
                if (unit != win && unit.isAdCached()) {
                    log.append(' ').append(unit.network)
                    unit.sendLossNotice(auctionNotice)
                }
            } catch (e: Throwable) {
                logWarning("Send Loss notice failed: $e", unit)
            }
        }
        if (AdsCore.isDebugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "${getTag()} $log")
        }
    }

    override fun notifyStatus(unit: MediationUnit) {
        controller.notifyStatus(unit, 1)
    }

    override fun log(message: String, unit: MediationUnit, verbose: Boolean) {
        val type = if (verbose) Log.VERBOSE else Log.DEBUG
        if (AdsCore.isDebugMode) {
            Log.println(type, "CAS.AI", "${getTag()} [${unit.network}] $message")
        }
    }

    override fun logWarning(message: String, unit: MediationUnit) {
        // Warnings are printed even when debug mode is off.
        Log.println(Log.WARN, "CAS.AI", "${getTag()} [${unit.network}] $message")
    }

}
