/*
 * Forwards each analytics event, by name and with its Bundle of parameters unchanged, to the
 * Firebase Analytics instance for the given context.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.os.Bundle
import com.velvovik.basement.CASAnalytics
import com.google.firebase.analytics.FirebaseAnalytics

internal class FirebaseAnalyticsHandler(context: Context): CASAnalytics.Handler {

    private val analytics = FirebaseAnalytics.getInstance(context)

    override fun log(eventName: String, content: Bundle) {
        analytics.logEvent(eventName, content)
    }
}
