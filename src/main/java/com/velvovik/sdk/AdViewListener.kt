/*
 * Banner view callbacks with empty defaults. Each one receives the CASBannerView concerned.
 */
package com.velvovik.sdk

interface AdViewListener {

    fun onAdViewLoaded(view: CASBannerView) {}

    fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {}

    fun onAdViewClicked(view: CASBannerView) {}

    fun onAdViewFailed(view: CASBannerView, error: AdError) {}

}
