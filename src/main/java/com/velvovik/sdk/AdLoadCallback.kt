/*
 * Load outcome callbacks keyed by ad type. Both methods lack defaults and must be implemented.
 */
package com.velvovik.sdk

interface AdLoadCallback {
    fun onAdLoaded(type: AdType)

    fun onAdFailedToLoad(type: AdType, error: String)
}
