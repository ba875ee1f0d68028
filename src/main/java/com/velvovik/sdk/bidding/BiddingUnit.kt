/*
 * Runs one bidding ad unit. Bid responses arrive either as HTTP results through
 * onReceiveHttpResponse or from subclass code through onBidResponse, and load callbacks come from
 * the attached MediationAgent. All of these end in onRequestSuccess or onRequestFailed, which
 * record the outcome and notify a BiddingManager when the manager is one. updateBid stores the bid
 * whose impid matches auctionId, and cpm, isAdCached, the win and loss notices and the agent setup
 * all read that stored bid. Subclasses supply bid and initAgent, and they must set auctionId
 * before updateBid runs.
 */
package com.velvovik.sdk.bidding

import com.velvovik.sdk.AdError
import com.velvovik.sdk.AdType
import com.velvovik.sdk.AdTypeFlags
import com.velvovik.sdk.PriceAccuracy
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationInfo
import com.velvovik.sdk.mediation.MediationUnit
import java.security.SecureRandom
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import logging.buildMessage
import logging.Logger
import ads.mediation.MediationAgentListener
import ads.mediation.UnitManager
import bidding.BiddingManager
import session.AdapterRegistry
import session.BidRequestTask
import session.HttpResponse

/**
 * Subclasses are expected to override bid, whose default reports a "Not implemented" failure, and
 * initAgent to build the agent that shows the ad.
 */
abstract class BiddingUnit(
    type: Int,
    data: MediationInfo
) : MediationUnit(data), MediationAgentListener,
    BiddingResponseListener, BidRequestTask.ResponseReceiver {

    /**
     * Starts at 0, so isExpired reports true until setExpiredDelay is first called.
     */
    private var expireTime = 0L

    val type = type
    var bid: BidResponse? = null
    var agent: MediationAgent? = null
    var lastPrice = 0.0
        internal set
    var auctionId: String = ""

    init {
        priceAccuracy = PriceAccuracy.BID
    }

    /**
     * Any flag outside the four known ones, including combined flags, maps to AdType.None.
     */
    override val adType: AdType get() {
        return when (type) {
            AdTypeFlags.Banner -> AdType.Banner
            AdTypeFlags.Interstitial -> AdType.Interstitial
            AdTypeFlags.Rewarded -> AdType.Rewarded
            AdTypeFlags.Native -> AdType.Native
            else -> AdType.None
        }
    }

    /**
     * Reads 0.0 whenever no bid is stored, for example right after resetBid.
     */
    override val cpm: Double get() {
        return bid?.price ?: 0.0
    }

    open fun tryConnectingMediation(mediation: String, data: MediationInfo): Boolean {
        return false
    }

    @Throws(JSONException::class)
    open fun bid(request: BidRequest) {
        onBidRequestFailed("Not implemented")
    }

    override fun setErrorDelay(message: String, delay: Long) {
        // The price and bid are cleared before super runs, so nothing the superclass does during
        // the delay can read a stale bid.
        lastPrice = 0.0
        resetBid()
        super.setErrorDelay(message, delay)
    }

    override fun toggleIgnoreMode() {
        // When statusCode is 8 the remembered price is cleared; otherwise it keeps the current bid
        // price before the mode changes.
        lastPrice = if (statusCode == 8) 0.0 else cpm
        super.toggleIgnoreMode()
    }

    protected fun isExpired() = expireTime < System.currentTimeMillis()

    protected fun setExpiredDelay() {
        // 5 * 60 * 1000 = 300000 ms from now.
        expireTime = System.currentTimeMillis() + 5 * 60 * 1000 // 5 min
    }

    open fun resetBid() {
        bid = null
        auctionId = ""
    }

    abstract fun initAgent(): MediationAgent

    internal fun initAgent(agent: MediationAgent, manager: UnitManager) {
        // The agent receives cpm as it is at this call, so initializing it before a bid is stored
        // passes 0.0.
        agent.initManager(manager, cpm, networkInfo)
        agent.priceAccuracy = priceAccuracy
        this.agent = agent
    }

    protected fun initAgentOnBidRequest(agent: MediationAgent) {
        // Throws NullPointerException if no manager has been set.
        initAgent(agent, manager!!)
    }

    override fun isAdCached(): Boolean {
        // Both conditions are needed: a stored bid alone does not count while statusCode is
        // nonzero.
        return bid != null && statusCode == 0
    }

    protected fun setSelfLoadListenerFor(agent: MediationAgent) {
        agent.loadListener = this
    }

    override fun onReceiveHttpResponse(response: HttpResponse) {
        // The body is parsed first, but status 204 and 400 are checked before the transport error
        // and the body, so those statuses never reach onBidResponse.
        val body = response.parseJson()
        when {
            response.statusCode == 204 -> onRequestFailed("No bid", AdError.CODE_NO_FILL, -1L)
            response.statusCode == 400 -> onRequestFailed("Invalid Bid request", AdError.CODE_INTERNAL_ERROR, -1L)
            response.error != null -> {
                onBidRequestFailed(BiddingError(AdError.CODE_INTERNAL_ERROR, response.error.toString(), body))
            }
            // A JSON object with no keys counts as an empty response.
            body != null && body.length() != 0 -> onBidResponse(body)
            else -> onRequestFailed("Response is empty", AdError.CODE_INTERNAL_ERROR, -1L)
        }
    }

    override fun onBidResponse(response: JSONObject) {
        // A missing stored bid means no matching bid was found, so it is reported as no fill; an
        // absent "nbr" reads as 0 and gives "No bid".
        val bid = bid
        if (bid == null) {
            onBidRequestFailed(
                BiddingError(
                    AdError.CODE_NO_FILL,
                    getNoBidReasonMessage(response.optInt("nbr")),
                    response
                )
            )
            return
        }
        onRequestSuccess()
    }

    override fun onLoaded(agent: MediationAgent) {
        agent.loadListener = null
        // Callbacks from an agent that has since been replaced only detach the listener and are
        // otherwise ignored.
        if (this.agent == agent) onRequestSuccess()
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        agent.loadListener = null
        if (this.agent == agent) {
            // Only banner agents are disposed on failure before the error is reported.
            if (type == AdTypeFlags.Banner) agent.safeDisposeAd()
            onRequestFailed(agent.error, agent.errorCode, -1L)
        }
    }

    protected fun onBidRequestFailed(message: String) {
        onRequestFailed(message, AdError.CODE_INTERNAL_ERROR, -1L)
    }

    override fun onBidRequestFailed(error: BiddingError) {
        onRequestFailed(error.message, error.code, -1L)
    }

    override fun onRequestFailed(message: String, errorCode: Int, delay: Long) {
        // The failure is logged before it is recorded.
        manager?.log(
            "Bid failed: $message [$lastResponseTime ms]", this, true
        )
        // For example, lastPrice 1.23456 gives "Last: 1.2346".
        val priceMessage = String.format("Last: %.4f", lastPrice)

        // The superclass receives the message with the last price prefixed.
        super.onRequestFailed("$priceMessage Error: $message", errorCode, delay)

        (manager as? BiddingManager)?.onUnitUpdated(this)
    }

    override fun onRequestSuccess() {
        super.onRequestSuccess()
        lastPrice = cpm
        // After a success the error text holds only the new price, such as "Last: 0.5000".
        error = String.format("Last: %.4f", lastPrice)

        (manager as? BiddingManager)?.onBidSuccess(this)
    }

    override fun onRequestTimeout() {
        super.onRequestTimeout()

        manager?.log("Bid Timeout", this, false)

        (manager as? BiddingManager)?.onUnitUpdated(this)
    }

    open fun getAdMarkup(): String? {
        return bid?.adm
    }

    open fun getDemandSource(): String {
        return network
    }

    protected fun processGETRequest(host: String, listener: BiddingResponseListener?) {
        val request = Request.Builder()
            .url(host)
        // GET results go to the given listener; this unit is not the receiver.
        BidRequestTask(request, listener, null).start()
    }

    protected fun processPOSTRequest(host: String, postBody: String) {
        val request = Request.Builder()
            .url(host)
            .post(RequestBody.create(null, postBody))
        // POST results come back to this unit through onReceiveHttpResponse.
        BidRequestTask(request, null, this).start()
    }

    protected fun updateBid(response: JSONObject) {
        // Takes a snapshot of auctionId so that each impid comparison uses the same value.
        val thisAuctionId = auctionId
        bid = try {
            response.run {
                if (length() != 0) {
                    val seatBids = optJSONArray("seatbid")
                    if (seatBids != null) {
                        for (i in 0 until seatBids.length()) {
                            val seatData = seatBids.getJSONObject(i)
                            val bids = seatData.optJSONArray("bid")
                            if (bids != null) {
                                for (j in 0 until bids.length()) {
                                    val bidData = bids.getJSONObject(j)
                                    // Only the first bid whose impid equals auctionId is taken.
                                    // For example, with bids impid "a" then "b" and auctionId "b",
                                    // the second bid is stored and any later "b" is ignored.
                                    if (bidData.optString("impid") == thisAuctionId) {
                                        return@run BidResponse(
                                            bidData,
                                            seatData.optString("seat"),
                                            optString("bidid"),
                                            optString("cur", "USD"),
                                            bidData.optDouble("price", 0.0),
                                            bidData.optString("adm")
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // No match, or an empty response, leaves bid null, which onBidResponse then
                // reports as no fill.
                null
            }
        } catch (t: Throwable) {
            // Any parse error is logged and clears the bid rather than propagating.
            Logger.logError(t, buildMessage("Create bid response", ": "), "CAS.AI", t)
            null
        }
    }

    open fun sendWinNotice(nextPrice: Double, listener: BiddingResponseListener) {
        val bid = bid
        if (bid == null) {
            listener.onBidRequestFailed(BiddingError("Bid is null"))
            return
        }
        // If there is no win URL, the notice counts as delivered and the listener gets an empty
        // JSONObject.
        val url = bid.createWinNoticeUrl(nextPrice)
        if (url != null) {
            processGETRequest(url, listener)
        } else {
            listener.onBidResponse(JSONObject())
        }
    }

    @Deprecated("Use AuctionNotice instead.")
    open fun sendLossNotice(reason: Int, highestPrice: Double) {
        // Acts only once the bid has expired: it disposes the agent, sends the loss URL without a
        // listener and clears the bid; an unexpired bid is kept untouched.
        if (isExpired()) {
            agent?.run {
                log("Ad has Expired")
                safeDisposeAd()
                agent = null
            }
            bid?.let {
                val url = it.createLossNoticeUrl(reason, highestPrice)
                if (url != null) processGETRequest(url, null)
            }
            resetBid()
        }
    }

    open fun sendLossNotice(notice: AuctionNotice) {
        sendLossNotice(notice.reason, notice.price)
    }

    companion object {
        /**
         * Codes follow the OpenRTB no-bid reason list; 0 and any unlisted code give "No bid".
         */
        fun getNoBidReasonMessage(code: Int): String {
            return when (code) {
                1 -> "Technical Error"
                2 -> "Invalid Request"
                3 -> "Known Web Spider"
                4 -> "Suspected Non-Human Traffic"
                5 -> "Cloud, Data center, or Proxy IP"
                6 -> "Unsupported Device"
                7 -> "Blocked Publisher or Site"
                8 -> "Unmatched User"
                9 -> "Daily Reader Cap Met"
                10 -> "Daily Domain Cap Met"
                else -> "No bid"
            }
        }

        @Deprecated("Use UUID.randomUUID().toString() instead")
        fun createAuctionId(size: Int): String {
            // The pool holds 26 letters and 10 digits, 36 characters in all.
            val allowedChars = ('a'..'z') + ('0'..'9')
            val random = SecureRandom()
            val bytes = ByteArray(size)
            random.nextBytes(bytes)

            val sb = StringBuilder(size + 1)
            // The random bytes only set the loop count; each character is drawn separately through
            // nextInt.
            for (b in bytes) {
                sb.append(allowedChars[random.nextInt(allowedChars.size)])
            }
            return sb.toString()
        }

        fun findNetworkECPM(net: String, adType: Int): Double {
            val adapter = AdapterRegistry.getAdapter(net)
            if (adapter != null) {
                // Adapter values are read by index: 0 for banner, 1 for interstitial and 2 for
                // rewarded; any other type returns 0.001 at once.
                val ecpm = when (adType) {
                    AdTypeFlags.Banner -> adapter.adTypeECPM[0].toDouble()
                    AdTypeFlags.Interstitial -> adapter.adTypeECPM[1].toDouble()
                    AdTypeFlags.Rewarded -> adapter.adTypeECPM[2].toDouble()
                    else -> return 0.001
                }
                // Only a positive adapter value is used; zero, a negative value or a missing
                // adapter falls through to the AdMob fallback.
                if (ecpm > 0.0) return ecpm
            }
            // Fall back to the AdMob eCPM
            return if (net == "AdMob") 0.001 else findNetworkECPM("AdMob", adType) - 0.01
        }
    }
}
