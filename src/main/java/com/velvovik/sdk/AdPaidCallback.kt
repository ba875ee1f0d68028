/*
 * Adds a required revenue callback on top of the optional show callbacks.
 */
package com.velvovik.sdk

interface AdPaidCallback : AdCallback {

    fun onAdRevenuePaid(ad: AdStatusHandler)

}
