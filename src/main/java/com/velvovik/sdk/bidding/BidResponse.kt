/*
 * Wraps one bid's JSON object with its seat, bid ID, price and markup, and turns the bid's nurl,
 * burl or lurl template into a notice URL by filling in auction macros. The win, billing and loss
 * methods share one active flag. Only the first call that finds a non-empty template gets a URL,
 * and every later call returns null.
 */
package com.velvovik.sdk.bidding

import org.json.JSONObject
import session.AdsCore

class BidResponse {

    /**
     * Cleared once a notice URL is built, so each response yields at most one notice across win,
     * billing and loss.
     */
    private var active = true
    val obj: JSONObject?
    val seatId: String
    val bidId: String
    val price: Double
    val adm: String

    val id: String?
        get() = obj?.optString("id")

    val adID: String?
        get() = obj?.optString("adid")

    val creativeID: String?
        get() = obj?.optString("crid")

    constructor(
        obj: JSONObject? = null,
        seatId: String = "",
        bidId: String = "",
        currency: String = "",
        price: Double = 0.0,
        adm: String = ""
    ) {
        this.obj = obj
        this.seatId = seatId
        this.bidId = bidId
        this.price = price
        this.adm = adm
    }

    /**
     * Revenue-only response with no JSON, so every notice method on it returns null.
     */
    constructor(revenue: Double) : this(null, price = revenue)

    constructor() : this(null)

    fun createWinNoticeUrl(nextPrice: Double): String? {
        return buildNoticeUrl("nurl", price, nextPrice, 0)
    }

    fun createBillingUrl(nextPrice: Double): String? {
        return buildNoticeUrl("burl", price, nextPrice, 0)
    }

    fun createLossNoticeUrl(reason: Int, highestPrice: Double): String? {
        // A loss notice reports the highest price as both the price and the minimum to win.
        return buildNoticeUrl("lurl", highestPrice, highestPrice, reason)
    }

    private fun buildNoticeUrl(
        key: String, price: Double, nextPrice: Double, reason: Int
    ): String? {
        if (!active) return null
        val noticeUrl = obj?.optString(key)
        if (noticeUrl.isNullOrEmpty()) return null
        active = false
        val auctionId = obj?.optString("impid") ?: ""
        var url = noticeUrl.replace("\${AUCTION_ID}", auctionId)
        url = url.replace("\${AUCTION_BID_ID}", bidId)
        url = url.replace("\${AUCTION_SEAT_ID}", seatId)
        // The currency macro is always filled with USD.
        url = url.replace("\${AUCTION_CURRENCY}", "USD")
        url = url.replace("\${AUCTION_PRICE}", AdsCore.revenueFormat.format(price))
        url = url.replace("\${AUCTION_MIN_TO_WIN}", AdsCore.revenueFormat.format(nextPrice))
        url = url.replace("\${AUCTION_AD_ID}", adID ?: "")
        url = url.replace("\${AUCTION_IMP_ID}", auctionId)
        url = url.replace("\${AUCTION_LOSS}", reason.toString())
        // Ratio is taken against this bid's own price, not the notice price
        val bidRequestPrice = if (this.price < 0.00001) "1"
        else AdsCore.revenueFormat.format(nextPrice / this.price)
        // With an own price of 2.0 and a nextPrice of 3.0, the ratio formats 1.5. A near-zero own
        // price yields 1 instead of dividing by it.
        url = url.replace("\${AUCTION_MBR}", bidRequestPrice)
        return url
    }
}
