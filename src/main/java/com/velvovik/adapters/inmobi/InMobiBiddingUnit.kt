/*
 * Runs one InMobi bid through an agent and turns the agent's callback into a bid result. `bid`
 * picks an agent by `type` and initialises it. It then asks the agent, cast to `BidStarter`, to
 * start bidding on the main handler. The agent reports back through `onBidSuccess` or
 * `onBidFailure`, and both drop calls from any agent other than the current one. The result is
 * then posted to `handleBidResult`, which either records the price, demand source and expiry or
 * reports a mapped bidding error.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import com.velvovik.basement.CASHandler
import com.velvovik.sdk.bidding.BidRequest
import com.velvovik.sdk.bidding.BidResponse
import com.velvovik.sdk.bidding.BiddingUnit
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationInfo
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus

class InMobiBiddingUnit(
    format: Int,
    data: MediationInfo,
    private val placementId: Long
) : BiddingUnit(format, data) {

    /**
     * Starts as "InMobi" and is replaced by the winning bid's adSourceName in handleBidResult.
     */
    private var demandSource: String = "InMobi"

    override fun bid(request: BidRequest) {
        // Type 1 selects InMobiStarterAgent, and every other type selects InMobiBidAgent.
        val bidRequestAgent = if (type == 1) {
            InMobiStarterAgent(placementId, this)
        } else {
            InMobiBidAgent(placementId, this)
        }
        initAgentOnBidRequest(bidRequestAgent)
        val context = request.context
        CASHandler.main {
            startBidding(this, context)
        }
    }

    fun setDemandSource(adSourceName: String) {
        this.demandSource = adSourceName
    }

    override fun getDemandSource(): String {
        return demandSource
    }

    override fun initAgent(): MediationAgent {
        // Throws a NullPointerException if no agent is held when this is called.
        return agent!!
    }

    fun onBidSuccess(agent: MediationAgent, metaInfo: AdMetaInfo) {
        // Kotlin's != uses equals, so a result from an agent this unit no longer holds is
        // discarded.
        if (this.agent != agent) return

        // A synthetic NO_ERROR status is attached so that handleBidResult branches only on whether
        // metaInfo is null.
        postBidResult(metaInfo, InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_ERROR))
    }

    fun onBidFailure(agent: MediationAgent, status: InMobiAdRequestStatus) {
        if (this.agent != agent) return

        postBidResult(metaInfo = null, status)
    }

    private fun postBidResult(metaInfo: AdMetaInfo?, status: InMobiAdRequestStatus) {
        CASHandler.post {
            dispatchBidResult(this, metaInfo, status)
        }
    }

    private fun handleBidResult(metaInfo: AdMetaInfo?, status: InMobiAdRequestStatus) {
        if (metaInfo != null) {
            // optString falls back to "InMobi" when bidInfo has no adSourceName key.
            setDemandSource(metaInfo.bidInfo.optString("adSourceName", "InMobi"))
            bid = BidResponse(metaInfo.bid)
            // The bid is stored before the expiry delay is set and before success is signalled.
            setExpiredDelay()
            onRequestSuccess()
        } else {
            onBidRequestFailed(InMobiUtils.toBiddingError(status))
        }
    }

    fun interface BidStarter {
        fun startBidding(context: Context, unit: InMobiBiddingUnit)
    }

    companion object {
        private fun startBidding(unit: InMobiBiddingUnit, context: Context) {
            // A failed cast to BidStarter or any throw from the agent is caught and posted as a
            // failure carrying the throwable's toString text.
            try {
                (unit.agent as BidStarter).startBidding(context, unit)
            } catch (th: Throwable) {
                CASHandler.post {
                    reportBidError(unit, th)
                }
            }
        }

        private fun reportBidError(unit: InMobiBiddingUnit, th: Throwable) {
            unit.onBidRequestFailed(th.toString())
        }

        private fun dispatchBidResult(
            unit: InMobiBiddingUnit,
            metaInfo: AdMetaInfo?,
            status: InMobiAdRequestStatus
        ) {
            unit.handleBidResult(metaInfo, status)
        }
    }
}
