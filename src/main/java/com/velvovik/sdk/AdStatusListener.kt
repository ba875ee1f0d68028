/*
 * A single-method listener that receives an AdStatusHandler through onAdStatusChanged.
 */
package com.velvovik.sdk

interface AdStatusListener {

    fun onAdStatusChanged(status: AdStatusHandler)

}
