/*
 * Tracks one ad's display, impression and dismissal state in a bit set and turns it into
 * analytics, revenue tracking and scheduled AdCallback tasks. reportShown marks the display and
 * may record the impression at once. recordImpression records it at most once, until
 * resetImpression clears the completed bit. Subclasses call the close and error hooks, which mark
 * all three states.
 */
package lorveno

import ads.mediation.AdRequestManager
import com.velvovik.sdk.AdCallback
import com.velvovik.sdk.AdPaidCallback
import com.velvovik.sdk.mediation.MediationAgent
import session.AdsCore

internal abstract class BaseAdPresenter(
    val controller: AdRequestManager,
    var callback: AdCallback?
) {

    /**
     * Bits are FLAG_DISPLAYED 1, FLAG_COMPLETED 2 and FLAG_DISMISSED 4. For example, 3 means shown
     * with the impression recorded but not dismissed.
     */
    private var flags = 0

    open fun onAgentClosed(agent: MediationAgent) {
        // This is an assignment, not an or, so all three bits end up set whatever the earlier
        // state was.
        flags = FLAG_DISMISSED or FLAG_COMPLETED or FLAG_DISPLAYED
    }

    open fun onError(agent: MediationAgent, error: String) {
        flags = FLAG_DISMISSED or FLAG_COMPLETED or FLAG_DISPLAYED
    }

    fun recordImpression(agent: MediationAgent) {
        if ((flags and FLAG_COMPLETED) != FLAG_COMPLETED) {
            // agent.cpm is per thousand, so a cpm of 2.5 becomes a price of 0.0025 per impression.
            recordImpression(agent, agent.cpm / 1000, agent.priceAccuracy)
        }
    }

    fun recordImpression(agent: MediationAgent, priceCPM: Double, priceAccuracy: Int) {
        if ((flags and FLAG_COMPLETED) == FLAG_COMPLETED) return

        flags = flags or FLAG_COMPLETED
        val info = ImpressionInfo(agent, priceCPM, priceAccuracy)
        agent.log("Impression: ${AdsCore.revenueFormat.format(info.revenue)}")
        info.track(agent.context)
        // The paid task with code 6 is scheduled only when the callback implements AdPaidCallback.
        if (callback is AdPaidCallback) {
            CallbackTask(callback).schedule(6, info)
        }
    }

    open fun onClick(agent: MediationAgent) {
        agent.log("Click")
        trackEvent("Click", agent)
        CallbackTask(callback).schedule(0, Unit)
    }

    protected fun trackEvent(event: String, agent: MediationAgent) {
        // Skipped in test mode, for agents with an empty network name, or when the controller has
        // no internal ad manager.
        if (AdsCore.testModeOverride == true || agent.network.isEmpty()) return
        val manager = controller.getInternalAdManager() ?: return
        AdsCore.analytics.trackMediation(agent, event, manager.settings.waterfallName)
    }

    fun isDismissed() = (flags and FLAG_DISMISSED) == FLAG_DISMISSED

    fun isShown() = (flags and FLAG_DISPLAYED) == FLAG_DISPLAYED

    fun setDismissed() {
        flags = flags or FLAG_DISMISSED
    }

    fun resetImpression() {
        flags = flags and FLAG_COMPLETED.inv()
    }

    fun reportShown(agent: MediationAgent) {
        if ((flags and FLAG_DISPLAYED) == FLAG_DISPLAYED) {
            return
        }
        flags = flags or FLAG_DISPLAYED
        val priceCPM = agent.cpm / 1000
        val priceAccuracy = agent.priceAccuracy
        val info = ImpressionInfo(agent, priceCPM, priceAccuracy)
        val creative = info.getCreativeIdentifier()
        if (creative != null) {
            agent.log("Shown creative: $creative")
        } else {
            agent.log("Shown")
        }

        val task = CallbackTask(callback)

        // When the agent waits for payments or the impression was already recorded, only the code
        // 5 task is scheduled and no revenue is tracked here.
        if (!agent.isWaitForPayments && (flags and FLAG_COMPLETED) != FLAG_COMPLETED) {
            flags = flags or FLAG_COMPLETED
            agent.log("Impression: ${AdsCore.revenueFormat.format(info.revenue)}")
            info.track(agent.context)
            task.schedule(7, info)
        } else {
            task.schedule(5, info)
        }
    }

    private companion object {
        const val FLAG_COMPLETED = 1 shl 1
        const val FLAG_DISMISSED = 1 shl 2
        const val FLAG_DISPLAYED = 1
    }
}
