/*
 * Wraps a provider's settings string as a JSONObject and builds the key under which a format's ad
 * unit id is stored.
 */
package com.velvovik.sdk.mediation

import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdTypeFlags
import org.json.JSONObject

/**
 * The network's ids, parsed from the provider `settings` JSON string.
 * Throws JSONException when the string is not a JSON object.
 */
class MediationSettings(json: String = "{}") : JSONObject(json) {

    /**
     * Name of the remote field with the ad unit id of a format, like "inter_Id"
     * (the form the adapters read), with "_high" / "_small" for those waterfalls.
     */
    fun bidKey(adType: Int, size: AdSize?, smallWaterfall: Boolean, highFloor: Boolean): String {
        // Any flag other than the three named ones maps to native.
        val type = when (adType) {
            AdTypeFlags.Banner -> "banner"
            AdTypeFlags.Interstitial -> "inter"
            AdTypeFlags.Rewarded -> "reward"
            else -> "native"
        }
        // The high-floor suffix always precedes the small one: an interstitial with both flags
        // gives inter_high_small_Id, and with neither gives inter_Id.
        return type + (if (highFloor) "_high" else "") + (if (smallWaterfall) "_small" else "") + "_Id"
    }
}
