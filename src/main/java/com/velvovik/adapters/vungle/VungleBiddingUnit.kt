/*
 * Builds a JSON bid request for a Vungle placement, posts it to the endpoint, and later creates
 * the mediation agent that matches the ad type from the returned markup. bid() runs its checks in
 * order: network, SDK initialization, placement validity, then bid token. Any failed check calls
 * onBidRequestFailed and returns before a request is built. After the checks, it writes the imp
 * with its Vungle ext and format object, then the app and user sections, all through one streaming
 * writer. initAgent asserts that markup is present, so it throws when getAdMarkup() returns null.
 */
package com.velvovik.adapters.vungle

import com.velvovik.basement.CASHandler
import com.velvovik.sdk.AdError
import com.velvovik.sdk.bidding.BidRequest
import com.velvovik.sdk.bidding.BiddingError
import com.velvovik.sdk.bidding.BiddingUnit
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationInfo
import com.vungle.warren.Vungle
import org.json.JSONObject

class VungleBiddingUnit(
    adType: Int,
    data: MediationInfo,
    private val placementId: String,
    private val appId: String,
    private val publisherId: String,
    private val endPointId: String,
    private val vungleVersion: String,
    private val isNative: Boolean
) : BiddingUnit(adType, data) {

    override fun bid(request: BidRequest) {
        if (!CASHandler.isNetworkConnected()) {
            onBidRequestFailed(BiddingError(AdError.CODE_NO_CONNECTION, "Not connection"))
            return
        }
        if (!Vungle.isInitialized()) {
            onBidRequestFailed("Not initialized")
            return
        }
        val validPlacements = Vungle.getValidPlacements()
        // When the SDK reports an empty list, this check is skipped. A placement is rejected only
        // when a non-empty list lacks it.
        if (validPlacements.isNotEmpty() && !validPlacements.contains(placementId)) {
            onBidRequestFailed(BiddingError(AdError.CODE_CONFIGURATION_ERROR, "Invalid placement id"))
            return
        }
        val bidToken = Vungle.getAvailableBidTokens(request.context, placementId, 0)
        // Tokens shorter than 10 characters count as empty. For example, a 9-character token fails
        // with CODE_NO_CONNECTION.
        if (bidToken.isNullOrEmpty() || bidToken.length < 10) {
            onBidRequestFailed(BiddingError(AdError.CODE_NO_CONNECTION, "Bid token is empty"))
            return
        }

        val body = request.createBody(1)
        request.createImp(placementId, "Vungle", vungleVersion, body)

        // The ext object is opened and closed in one chain, so the format object below starts at
        // the same nesting level as ext.
        body.key("ext").`object`()
            .key("vungle").`object`().key("bid_token").value(bidToken)
            .endObject()
            .endObject()

        // isNative takes precedence over type, so a native unit of type 1 still sends a native
        // object. Type 1 otherwise gets a banner with instl, and every other type gets a video
        // object.
        if (isNative || type == 8) {
            body.key("native").`object`()
        } else when (type) {
            1 -> {
                body.key("instl").value(1L)
                    .key("banner").`object`()

                // The screen size is written into the banner object before the remaining banner
                // keys.
                request.appendScreenSize(body)
                body.key("pos").value(7L)
                    .key("topframe").value(1L)
                    .key("ext").`object`()
                    .key("placementtype").value("interstitial")
                    .key("playableonly").value(false)
                    .key("allowscustomclosebutton").value(false)
                    .endObject()
                    .key("btype").array().value(4L).endArray()
                    .key("battr").array().value(1L).value(2L).endArray()
            }
            else -> {
                body.key("video").`object`()

                // Here the screen size goes into the video object before its other keys.
                request.appendScreenSize(body)
                body.key("mimes").array().value("video/mp4").endArray()
                    .key("protocols").array().value(2L).value(5L)
                    .endArray()
                    .key("skip").value(1L)
                    .key("skipmin").value(6L)
                    .key("skipafter").value(5L)
                    .key("minduration").value(0L)
                    .key("maxduration").value(60L)
                    .key("linearity").value(1L)
                    .key("minbitrate").value(250L)
                    .key("maxbitrate").value(9999L)
                    .key("boxingallowed").value(1L)
                    .key("playbackmethod")
                    .array()
                    .value(1L)
                    .value(2L)
                    .value(3L)
                    .value(4L)
                    .endArray()
                    .key("delivery")
                    .array()
                    .value(2L)
                    .endArray()
                    .key("pos").value(7L)
            }
        }

        // This closes whichever of the native, banner or video objects was opened above. Without
        // it, the keys written next would nest inside that object.
        body.endObject()
        request.endImp(body)

        body.key("app").`object`()
            .key("id").value(appId)
            .key("publisher").`object`()
            .key("id").value(publisherId)
            .endObject()
        // App info is appended while the app object is still open, after the nested publisher
        // object has been closed.
        request.appendAppInfo(body)
        body.endObject()

        body.key("user").`object`()
        request.appendUserInfo(body)
        body.endObject()

        // The final endObject closes the root body before it is serialized. endPointId becomes the
        // last segment of the URL path.
        processPOSTRequest("https://rtb.ads.vungle.com/bid/t/$endPointId", body.endObject().toString())
    }

    override fun initAgent(): MediationAgent {
        // The non-null assertion throws if no markup is available.
        val markup = getAdMarkup()!!
        return when (type) {
            1 -> {
                // For type 1, isNative selects the native banner agent; otherwise the standard
                // banner agent is used.
                if (isNative) VungleNativeBannerAgent(placementId, markup)
                else VungleBannerAgent(placementId, markup)
            }
            // Types 2 and 4 share the interstitial agent, and the native bid of type 8 gets the
            // native agent; any other type throws.
            2, 4 -> VungleInterstitialAgent(placementId, markup)
            8 -> VungleNativeBannerAgent(placementId, markup)
            else -> throw NotImplementedError()
        }
    }

    override fun onBidResponse(response: JSONObject) {
        // The bid is updated from the response before the base class handles it.
        updateBid(response)
        super.onBidResponse(response)
    }
}
