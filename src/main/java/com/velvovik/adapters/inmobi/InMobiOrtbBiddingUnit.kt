/*
 * Builds an OpenRTB-style JSON bid request for InMobi and POSTs it to InMobi's ORTB endpoint. A
 * bid token comes from the InMobi SDK using the privacy parameters; if there is no token, the bid
 * fails before any request is built. One impression is written as native, as fullscreen video or
 * as a banner, followed by the app, publisher and user objects, with the token as buyeruid. Each
 * opened object is closed with endObject in nesting order. On a response, the bid is updated
 * before the base handling runs, and only type 1 native units can create an agent from the
 * returned markup.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.sdk.AdError
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.bidding.BidRequest
import com.velvovik.sdk.bidding.BiddingError
import com.velvovik.sdk.bidding.BiddingUnit
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationInfo
import com.inmobi.sdk.InMobiSdk
import org.json.JSONException
import org.json.JSONObject

internal class InMobiOrtbBiddingUnit(
    type: Int,
    data: MediationInfo,
    private val placementId: Long,
    private val accountId: String,
    private val adSize: AdSize?,
    private val isNative: Boolean
) : BiddingUnit(type, data) {

    @Throws(JSONException::class)
    override fun bid(request: BidRequest) {
        // privacyParams returns null if reading the privacy flags throws, and that null is passed
        // straight to getToken.
        val tokenParams = with(InMobiUtils) { request.privacy.privacyParams() }
        val bidToken = InMobiSdk.getToken(tokenParams, null)
        // With no token there is nothing to send as buyeruid, so the bid fails at once as a
        // connection error.
        if (bidToken == null) {
            onBidRequestFailed(BiddingError(AdError.CODE_NO_CONNECTION, "Bid token is empty"))
            return
        }

        val json = request.createBody(1)

        request.createImp(placementId.toString(), null, null, json)

        // Type 8 forces the native branch even when isNative is false.
        if (isNative || type == 8) {
            json.key("instl").value(0L)

            val nativeJson = json.key("native").`object`()
            // The flag is true when the size is unknown or taller than 120, so a height of 250
            // gives true and 50 gives false.
            request.appendNativeAd(adSize == null || adSize.height > 120, nativeJson)

            // OpenRTB API framework codes
            nativeJson.key("api").array()
                .value(3L)
                .value(5L)
                .endArray()
            // Closes the native object opened for this impression.
            json.endObject()
        } else if (adSize == null) {
            json.key("instl").value(1L)
            val video = json.key("video").`object`()
            request.appendScreenSizeDP(video)

            video.key("mimes").array()
                .value("video/mp4")
                .endArray()

            video.key("minduration").value(0L)
            // Accepts creatives from 0 to 60 seconds long.
            video.key("maxduration").value(60L)

            // OpenRTB video protocol codes
            video.key("protocols").array()
                .value(2L)
                .value(3L)
                .value(5L)
                .value(6L)
                .endArray()

            // Under OpenRTB skip rules, a 30-second video can be skipped after 5 seconds, while a
            // 5-second video (not longer than skipmin 6) is not skippable.
            video.key("skip").value(1L)
            video.key("skipmin").value(6L)
            video.key("skipafter").value(5L)
            video.key("startdelay").value(0L)
            video.key("pos").value(1L)

            // OpenRTB API framework codes
            video.key("api").array()
                .value(1L)
                .value(2L)
                .value(3L)
                .value(4L)
                .value(5L)
                .value(7L)
                .endArray()
            json.endObject()
        } else {
            json.key("instl").value(0L)
            val banner = json.key("banner").`object`()
            request.appendBanner(adSize, banner)

            // OpenRTB API framework codes
            banner.key("api").array()
                .value(3L)
                .value(5L)
                .endArray()
            json.endObject()
        }

        request.endImp(json)

        val app = json.key("app").`object`()
        // The publisher object holds only the account id, and the endObject below closes it before
        // the rest of the app info is appended.
        app.key("publisher").`object`()
        app.key("id").value(accountId)
        app.endObject()
        request.appendAppInfo(app)
        json.endObject()

        val user = json.key("user").`object`()
        request.appendUserInfo(user)
        user.key("buyeruid").value(bidToken)
        json.endObject()

        // This final endObject closes the root request object.
        val body = json.endObject().toString()
        processPOSTRequest("https://api.w.inmobi.com/ortb", body)
    }

    override fun initAgent(): MediationAgent {
        // The !! throws when no markup is held, before the type check is reached.
        val markup = getAdMarkup()!!
        // Only type 1 native units are supported; any other combination throws
        // NotImplementedError.
        if (type != 1 || !isNative) {
            throw NotImplementedError()
        }
        return InMobiMarkupAgent(placementId, markup)
    }

    override fun onBidResponse(response: JSONObject) {
        // updateBid runs before the base class handles the same response.
        updateBid(response)
        super.onBidResponse(response)
    }
}
