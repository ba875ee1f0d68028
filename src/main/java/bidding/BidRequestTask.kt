/*
 * Drives one bidding pass over a manager's units, one network at a time. run walks the units in
 * order, skipping those that are delayed or already cached. It pauses the pass when it starts a
 * bid, when a network needs initializing, or when a unit is still waiting for a response. Each
 * pause ends when run is posted to CASHandler again from onMediationInitialized, acceptBid or
 * onBidLoaded, and the walk then restarts from the first unit. When the walk reaches the end, the
 * task reports to the manager through onTaskFinished; detach cuts that link, so later posts do
 * nothing.
 */
package bidding

import android.content.Context
import android.util.Log
import ads.integration.errorMessage
import com.velvovik.basement.CASHandler
import com.velvovik.sdk.bidding.BiddingUnit
import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationInitListener
import session.AdapterRegistry
import session.AdsCore

/**
 * Bid request flow over the units of a [BiddingManager].
 */
internal class BidRequestTask(
    manager: BiddingManager?,
    context: Context
) : Runnable, MediationInitListener {

    /**
     * Cleared by detach; run and the callbacks treat null as a cancelled task.
     */
    private var manager: BiddingManager? = manager
    private val bidFlow = BidFlow(context, manager?.adSize)
    /**
     * Collects per-unit lines only in debug mode; flushLog prints and clears it at each pause or
     * at the end of the pass.
     */
    private val requestLog = StringBuilder()

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // Resumes the paused pass once the network finishes initializing.
        CASHandler.post(this)
    }

    /**
     * Entry point of bid flow start.
     *
     * Posted to [CASHandler] on request start, on each bid response
     * and after network initialization.
     */
    override fun run() {
        val manager = manager ?: return
        // A true result from runOrQueue abandons this call; the pass continues only if the task is
        // run again.
        if (AdsCore.runOrQueue(this)) {
            if (AdsCore.isDebugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "${manager.getTag()} Flow was postponed.")
            }
            return
        }
        // Only one bid may be in flight, so a second post while it runs is ignored.
        if (bidFlow.isActive()) {
            if (AdsCore.isDebugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "${manager.getTag()} Flow is already running")
            }
            return
        }
        if (AdsCore.isDebugMode) {
            requestLog.appendLine("Flow state")
        }

        for (unit in manager.getUnits()) {
            // A unit with status code 2 halts the pass without calling onTaskFinished, so the
            // manager keeps its requestTask and stays busy until run is posted again.
            if (unit.statusCode == 2) {
                logUnit(unit, "[PAUSED] Wait of bid response")
                flushLog(manager)
                return
            }
            if (!unit.isRequestAllowed) {
                logUnit(unit, "Delay has not yet passed")
                continue
            }
            if (unit.isAdCached()) {
                logUnit(unit, "Bid already received")
                // A bid that is already cached still passes its cpm to the controller's floor, so
                // later units are asked against it.
                this.manager?.getController()?.applyFloor(unit.cpm)
                continue
            }

            val adapter = AdapterRegistry.getAdapter(unit.network)
            // Units whose network has no registered adapter are skipped silently.
            if (adapter != null) {
                if (bidOrInit(manager, unit, adapter)) {
                    continue
                }
                return
            }
        }
        flushLog(manager)
        manager.onTaskFinished(this)
    }

    /**
     * Calls initialization of [adapter] if it not initialized.
     * Calls Bid request for [unit]  if [adapter] initialized.
     *
     * @return True if the flow should continue with the next unit.
     */
    private fun bidOrInit(
        manager: BiddingManager,
        unit: BiddingUnit,
        adapter: MediationAdapter
    ): Boolean = try {
        if (adapter.isInitialized()) {
            logUnit(unit, "[PAUSED] Begin call bid")
            flushLog(manager)

            unit.manager = this.manager
            val floor = manager.getController().floor
            bidFlow.start(unit, floor)
            // Returning false makes run return, so the pass waits for acceptBid or onBidLoaded to
            // post it again.
            false // Paused
        } else {
            if (adapter.state != 2
                && adapter.state != 1
            ) {
                logUnit(unit, "Initialization error: ${adapter.errorMessage}")
                unit.error = adapter.errorMessage ?: errorMessage(adapter.state)
                true
            } else {
                logUnit(unit, "[PAUSED] Wait of initialize network")
                flushLog(manager)
                unit.error = "Initialize"
                unit.statusCode = 1
                adapter.initialize(this) // Completes by callback onMediationInitialized()
                false
            }
        }
    } catch (e: Throwable) {
        val message = e.toString()
        manager.logWarning(message, unit)
        unit.setErrorDelay(message, 360000L)
        true
    } finally {
        // The finally block makes notifyStatus run on every outcome, including a thrown error.
        manager.notifyStatus(unit)
    }

    fun detach() {
        manager = null
    }

    fun acceptBid(unit: BiddingUnit): Boolean {
        manager?.getController()?.applyFloor(unit.cpm)
        CASHandler.post(this)
        if (bidFlow.accept(unit)) {
            bidFlow.cancel()
            return true
        } else {
            manager?.apply {
                if (AdsCore.isDebugMode) {
                    Log.println(Log.VERBOSE, "CAS.AI", "${getTag()} [${unit.network}] Bid response is not actual")
                }
            }
        }
        return false
    }

    private fun logUnit(unit: BiddingUnit, message: String) {
        if (AdsCore.isDebugMode) {
            requestLog.append(" - ").append(unit.identifier).append("\t: ").appendLine(message)
        }
    }

    private fun flushLog(manager: BiddingManager) {
        if (AdsCore.isDebugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "${manager.getTag()} $requestLog")
            requestLog.clear()
        }
    }

    fun onBidLoaded(unit: BiddingUnit) {
        CASHandler.post(this)
        if (bidFlow.accept(unit)) {
            bidFlow.cancel()
        } else {
            manager?.apply {
                if (AdsCore.isDebugMode) {
                    Log.println(Log.VERBOSE, "CAS.AI", "${getTag()} [${unit.network}] Bid response is not actual")
                }
            }
        }
    }

}
