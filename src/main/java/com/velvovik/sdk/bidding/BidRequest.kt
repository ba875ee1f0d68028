package com.velvovik.sdk.bidding

import android.content.Context
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdsSettings
import com.velvovik.sdk.mediation.MediationPrivacy
import org.json.JSONException
import org.json.JSONStringer

/**
 * Source of the data and JSON fragments that make up an OpenRTB bid request.
 */
interface BidRequest {

    val context: Context

    val adSize: AdSize?

    val floor: Double

    val floorStr: String

    val adSettings: AdsSettings

    val privacy: MediationPrivacy

    val auctionId: String

    val advertId: String

    fun isValidUserIP(): Boolean

    /**
     * Each append writes into the given JSONStringer and returns a stringer for chaining.
     * JSONStringer throws JSONException when keys and values are written out of order.
     */
    @Throws(JSONException::class)
    fun appendScreenSize(source: JSONStringer): JSONStringer

    @Throws(JSONException::class)
    fun appendScreenSizeDP(source: JSONStringer): JSONStringer

    @Throws(JSONException::class)
    fun appendDeviceInfo(source: JSONStringer): JSONStringer

    @Throws(JSONException::class)
    fun appendUserInfo(source: JSONStringer): JSONStringer

    @Throws(JSONException::class)
    fun appendAppInfo(source: JSONStringer): JSONStringer

    /**
     * Create OpenRTB Bid request BODY at time [at] in Unix time.
     *
     * @param at epoch time in seconds elapsed
     * @return [JSONStringer] of OpenRTB Bid request
     */
    @Throws(JSONException::class)
    fun createBody(at: Int): JSONStringer

    @Deprecated(message = "3.1.3")
    @Throws(JSONException::class)
    fun appendBodyInfo(source: JSONStringer): JSONStringer

    @Throws(JSONException::class)
    fun appendRegsInfo(source: JSONStringer): JSONStringer

    /**
     * Create OpenRTB 'imp' object json attribute.
     *
     * @param placementId advert ID
     * @param manager Mediation manager name
     * @param version Mediation manager version
     * @param source [JSONStringer] to append imp attribute
     * @return [JSONStringer]
     */
    @Throws(JSONException::class)
    fun createImp(
        placementId: String,
        manager: String?,
        version: String?,
        source: JSONStringer
    ): JSONStringer

    /**
     * Append BANNER attribute for 1 OpenRTB Bid imp object.
     *
     * @param adSize [AdSize] of Bid
     * @param content [JSONStringer] to append banner
     * @return [JSONStringer]
     */
    @Throws(JSONException::class)
    fun appendBanner(adSize: AdSize, content: JSONStringer): JSONStringer

    /**
     * Append NATIVE ad attribute for 1 OpenRTB Bid imp object.
     *
     * @param supportVideo Is allowed to append videoAd base data
     * @param source [JSONStringer] to append native ad
     * @return [JSONStringer]
     */
    @Throws(JSONException::class)
    fun appendNativeAd(supportVideo: Boolean, source: JSONStringer): JSONStringer

    @Deprecated(message = "3.1.3")
    @Throws(JSONException::class)
    fun appendImpInfo(source: JSONStringer): JSONStringer

    /**
     * Finalize OpenRTB Bid 'imp' object.
     *
     * @param source [JSONStringer] to finalize imp
     * @return source
     */
    @Throws(JSONException::class)
    fun endImp(source: JSONStringer): JSONStringer
}
