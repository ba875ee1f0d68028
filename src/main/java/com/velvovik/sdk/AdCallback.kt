/*
 * Ad show lifecycle callbacks with empty defaults, so implementers override only what they need.
 */
package com.velvovik.sdk

interface AdCallback {

    fun onShown(ad: AdStatusHandler) {}

    fun onClicked() {}

    fun onShowFailed(message: String) {}

    fun onClosed() {}

    fun onComplete() {}

}
