/*
 * Represents a unit served by another mediation in the auction. It never reports a cached ad, so
 * the best-unit searches and loss notices pass it over, and every bid request fails at once with a
 * message naming the mediation.
 */
package bidding

import com.velvovik.sdk.bidding.BidRequest
import com.velvovik.sdk.bidding.BiddingUnit
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationInfo

internal class CrossMediationUnit(
    data: MediationInfo,
    private val mediation: String
) : BiddingUnit(0, data) {

    fun getMediation(): String = mediation

    override fun isAdCached(): Boolean = false

    override fun initAgent(): MediationAgent {
        throw NotImplementedError()
    }

    override fun bid(request: BidRequest) {
        onBidRequestFailed("Cross mediation: $mediation")
    }
}
