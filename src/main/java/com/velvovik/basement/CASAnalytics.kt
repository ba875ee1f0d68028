/*
 * Holds a replaceable analytics Handler and the three event names it is called with. @JvmStatic
 * exposes handler to Java as static accessors.
 */
package com.velvovik.basement

import android.os.Bundle

/**
 * Where the SDK's analytics events go. Without a handler they go to Firebase when it is present.
 */
object CASAnalytics {

    interface Handler {
        fun log(eventName: String, content: Bundle)
    }

    @JvmStatic
    var handler: Handler? = null

    const val eventNameForImpressions = "cas_impression"
    const val eventNameForMediation = "cas_mediation"
    const val eventNameForErrors = "cas_errors"
}
