/*
 * Turns the result of a Chartboost cache attempt into exactly one agent call, a loaded report or a
 * failure with a message and an AdError code.
 */
package com.velvovik.adapters.chartboost

import com.chartboost.sdk.events.CacheError
import com.velvovik.sdk.AdError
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
            // The message is the enum name, for example NETWORK_FAILURE.
            onAdFailedToLoad(error.code.name, AdError.CODE_NO_CONNECTION)
        }
        CacheError.Code.NO_AD_FOUND -> {
            onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
        }
        CacheError.Code.BANNER_DISABLED -> {
            onAdFailedToLoad("Disabled", AdError.CODE_CONFIGURATION_ERROR)
        }
        else -> {
            // String concatenation writes a null exception as the text null.
            onAdFailedToLoad(error.code.name + " " + error.exception, AdError.CODE_INTERNAL_ERROR)
        }
    }
}
