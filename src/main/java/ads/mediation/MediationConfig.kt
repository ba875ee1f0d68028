/*
 * Drives the waterfall of one ad type for AdRequestManager. load() starts a pass at slot 0 and
 * loadNext walks the slots. The agent callbacks onLoaded and onFailedToLoad either end the pass or
 * move cursor forward. The shared state is the units array, which is rewritten in place as agents
 * are created and consumed, together with cursor and waitAdapter. Callbacks whose agent or adapter
 * no longer matches that state are ignored. A RequestTimeoutJob guards each load, and cancelAll
 * stops the pass and detaches every agent.
 */
package ads.mediation

import android.content.Context
import android.util.Log
import com.velvovik.basement.CASHandler
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdType
import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationInitListener
import com.velvovik.sdk.mediation.MediationUnit
import session.AdapterRegistry
import session.AdsCore

/**
 * The waterfall of one ad type: slots sorted from the highest floor. A slot holds a
 * [WaterfallUnit] until its network's agent is created, then the agent. One slot loads at a time;
 * the first fill ends the pass, and every pass ends in [AdRequestManager.resolveWinner].
 */
internal class MediationConfig(
    override val adType: AdType,
    private val units: Array<MediationUnit>,
    endless: Int,
    private val controller: AdRequestManager
) : UnitManager, MediationAgentListener, MediationInitListener {

    private val timeout = RequestTimeoutJob()

    /** Slot being loaded, -1 while idle. */
    private var cursor = -1
    /**
     * The adapter whose initialize() the pass is waiting on. onMediationInitialized ignores
     * callbacks from any other adapter.
     */
    private var waitAdapter: MediationAdapter? = null

    override val context: Context? get() = controller.getContext()

    override val adSize: AdSize? get() = controller.requestSize()

    fun getUnits(): Array<MediationUnit> = units

    fun isIdle() = cursor < 0

    fun load(controller: AdRequestManager) {
        // A second load() while a pass is running is ignored.
        if (!isIdle()) return
        cursor = 0
        loadNext()
    }

    private fun loadNext() {
        while (cursor in units.indices) {
            val unit = units[cursor]
            if (unit is MediationAgent) {
                // The highest ready slot wins, so the pass ends here.
                if (unit.isAdCached()) break
                if (unit.statusCode != 2 && unit.isRequestAllowed) {
                    unit.loadListener = this
                    // The pass pauses here. It resumes from onLoaded or onFailedToLoad, which
                    // first check that the agent is still the one at cursor.
                    timeout.schedule(unit)
                    return
                }
            } else if (unit.statusCode < 4 && createAgent(unit) == null) {
                return
            }
            // When createAgent has replaced units[cursor] with a new agent, cursor stays put, so
            // the next turn of the loop sees an agent in the same slot and starts its load.
            // Otherwise the slot is finished and the walk moves on.
            if (units[cursor] === unit) cursor++
        }
        // Reached both at the end of the list and on the break for a cached agent.
        cursor = -1
        controller.resolveWinner()
    }

    /**
     * Puts the network's agent into the current slot. Returns null while the adapter initializes
     * (the pass goes on from [onMediationInitialized]), else the slot's unit.
     */
    private fun createAgent(unit: MediationUnit): MediationUnit? {
        // When the network has no adapter, the unit is returned unchanged, and loadNext steps past
        // it.
        val adapter = AdapterRegistry.getAdapter(unit.network) ?: return unit
        if (!adapter.isInitialized()) {
            // An adapter in state 4 or 5 is not initialized again: its error is recorded on the
            // unit and the slot is skipped.
            if (adapter.state == 4 || adapter.state == 5) {
                unit.error = adapter.errorMessage ?: "Initialize failed"
                return unit
            }
            // Only one adapter is awaited at a time, because the pass stays paused until it
            // reports back.
            waitAdapter = adapter
            adapter.initialize(this)
            return null
        }
        try {
            val info = unit.networkInfo
            val agent = when (adType) {
                AdType.Interstitial -> adapter.initInterstitial(info)
                AdType.Rewarded -> adapter.initRewarded(info)
                else -> adapter.initBanner(info, adSize!!)
            }
            agent.initManager(this, unit.cpm, info)
            units[cursor] = agent
            return agent
        } catch (e: Throwable) {
            logWarning("Create agent failed: $e", unit)
            unit.error = e.toString()
            return unit
        }
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        if (waitAdapter !== wrapper) return
        waitAdapter = null
        // Posted so that loadNext runs on the handler rather than inside the adapter's callback,
        // and only if the pass was not cancelled in the meantime.
        CASHandler.post { if (!isIdle()) loadNext() }
    }

    override fun onLoaded(agent: MediationAgent) {
        agent.loadListener = null
        if (isIdle()) {
            // A late fill after the pass ended.
            controller.resolveWinner()
        } else if (units.getOrNull(cursor) === agent) {
            timeout.cancel()
            cursor = -1
            controller.resolveWinner()
        }
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        agent.loadListener = null
        if (!isIdle() && units.getOrNull(cursor) === agent) {
            timeout.cancel()
            // The failed slot is left as it is, and the pass moves on to the next slot.
            cursor++
            loadNext()
        }
    }

    /** The highest ready agent. */
    fun getReadyAgent(): MediationAgent? {
        for (unit in units) {
            // The slots are ordered from the highest floor, so the first cached agent found is the
            // best one.
            if (unit is MediationAgent && unit.isAdCached()) return unit
        }
        return null
    }

    /** Frees the slot of an agent taken for show, so the next pass creates a new agent. */
    fun consumeAgent(agent: MediationAgent) {
        val index = units.indexOf(agent)
        // The new WaterfallUnit keeps the agent's network info and cpm and points back to this
        // manager, so the slot keeps its place in the floor order.
        if (index >= 0) units[index] = WaterfallUnit(agent.networkInfo, agent.cpm).also { it.manager = this }
    }

    fun releaseAgent(agent: MediationAgent) = consumeAgent(agent)

    /** The highest waterfall floor below [price], 0 when none. */
    fun secondPrice(price: Double): Double {
        // Worked example: with floors 5.0, 3.0 and 1.0 and a price of 4.0, the result is 3.0. A
        // price of 1.0 or less gives 0.
        var second = 0.0
        for (unit in units) {
            if (unit.cpm < price && unit.cpm > second) second = unit.cpm
        }
        return second
    }

    fun cancelAll() {
        timeout.cancel()
        cursor = -1
        waitAdapter = null
        for (unit in units) {
            if (unit is MediationAgent) {
                // Every agent is disposed and unhooked from its listener and manager, so late
                // callbacks no longer reach this config.
                unit.safeDisposeAd()
                unit.loadListener = null
                unit.manager = null
            }
        }
    }

    private fun getTag() = "${controller.getTypeName()} Waterfall"

    override fun notifyStatus(unit: MediationUnit) {
        controller.notifyStatus(unit, 0)
    }

    override fun logWarning(message: String, unit: MediationUnit) {
        Log.println(Log.WARN, "CAS.AI", "${getTag()} [${unit.network}] $message")
    }

    override fun log(message: String, unit: MediationUnit, verbose: Boolean) {
        // Plain log lines appear only in debug mode, while logWarning always writes.
        if (AdsCore.isDebugMode) {
            Log.println(if (verbose) Log.VERBOSE else Log.DEBUG, "CAS.AI", "${getTag()} [${unit.network}] $message")
        }
    }
}
