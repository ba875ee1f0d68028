/*
 * Gives adapters an application context and an activity, with nullable variants of both.
 */
package com.velvovik.sdk.mediation

import android.app.Activity
import android.app.Application
import android.content.Context

interface ContextService {

    val context: Context

    val contextOrNull: Context?

    val application: Application

    val activity: Activity

    val activityOrNull: Activity?
}
