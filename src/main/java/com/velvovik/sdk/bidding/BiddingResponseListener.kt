/*
 * Callback that receives either a raw JSON bid response or a BiddingError.
 */
package com.velvovik.sdk.bidding

import org.json.JSONObject

interface BiddingResponseListener {
    fun onBidResponse(response: JSONObject)
    fun onBidRequestFailed(error: BiddingError)
}
