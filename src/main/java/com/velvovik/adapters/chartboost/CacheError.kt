package com.velvovik.adapters.chartboost

import com.chartboost.sdk.events.CacheError
import com.velvovik.sdk.mediation.MediationAgent

/**
 * A null error means the cache succeeded and reports loaded. Both connectivity codes share one
 * failure code. Unlisted codes report 0 with the exception text appended.
 */
fun MediationAgent.reportLoadFailure(error: CacheError?) {
    if (error == null) {
        onAdLoaded()
        return
    }
    when (error.code) {
        CacheError.Code.INTERNET_UNAVAILABLE, CacheError.Code.NETWORK_FAILURE -> {
            onAdFailedToLoad(error.code.name, 2)
        }
        CacheError.Code.NO_AD_FOUND -> {
            onAdFailedToLoad("No Fill", 3)
        }
        CacheError.Code.BANNER_DISABLED -> {
            onAdFailedToLoad("Disabled", 6)
        }
        else -> {
            onAdFailedToLoad(error.code.name + " " + error.exception, 0)
        }
    }
}
