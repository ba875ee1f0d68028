/*
 * Converts InMobi request statuses into bidding errors and builds the privacy parameter map passed
 * when fetching a bid token.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.sdk.AdError
import com.velvovik.sdk.bidding.BiddingError
import com.velvovik.sdk.mediation.MediationPrivacy
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode

internal object InMobiUtils {

    /**
     * A null status or null status code counts as no fill.
     */
    fun toBiddingError(status: InMobiAdRequestStatus?): BiddingError {
        if (status == null) return BiddingError(AdError.CODE_NO_FILL, "No Fill")
        return when (status.statusCode) {
            StatusCode.NO_FILL, null -> BiddingError(AdError.CODE_NO_FILL, "No Fill")
            // Setup and dependency failures map to configuration errors, network, timeout and
            // repeated-load states map to no connection, and any other code maps to an internal
            // error, each keeping InMobi's message.
            StatusCode.REQUEST_INVALID,
            StatusCode.MISSING_REQUIRED_DEPENDENCIES,
            StatusCode.MONETIZATION_DISABLED,
            StatusCode.CONFIGURATION_ERROR -> {
                BiddingError(AdError.CODE_CONFIGURATION_ERROR, status.message)
            }
            StatusCode.NETWORK_UNREACHABLE,
            StatusCode.REQUEST_TIMED_OUT,
            StatusCode.LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING,
            StatusCode.GET_SIGNALS_CALLED_WHILE_LOADING,
            StatusCode.REPETITIVE_LOAD,
            StatusCode.EARLY_REFRESH_REQUEST -> {
                BiddingError(AdError.CODE_NO_CONNECTION, status.message)
            }
            else -> {
                BiddingError(AdError.CODE_INTERNAL_ERROR, status.message)
            }
        }
    }

    fun MediationPrivacy.privacyParams(): HashMap<String, String>? {
        return try {
            val params = HashMap<String, String>()
            // A key is written only when the policy is known; for example, COPPA true with CCPA
            // unknown yields only coppa=1.
            val forChild: Boolean? = isAppliesCOPPA("InMobi")
            if (forChild != null) {
                params["coppa"] = if (forChild) "1" else "0"
            }

            val noSell: Boolean? = isOutSaleCCPA("InMobi")
            if (noSell != null) {
                params["do_not_sell"] = if (noSell) "1" else "0"
            }

            params
        } catch (th: Throwable) {
            null
        }
    }
}
