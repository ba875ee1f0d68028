/*
 * Contract a mediation adapter fulfils for app open ads: load, check availability, then show.
 */
package com.velvovik.sdk.mediation

import android.app.Activity
import android.content.Context
import com.velvovik.sdk.AdCallback
import com.velvovik.sdk.LoadAdCallback

interface AppOpenAdAdapter {

    fun loadAd(context: Context, landscape: Boolean, callback: LoadAdCallback?)

    fun isAdAvailable(): Boolean

    fun show(activity: Activity, callback: AdCallback?, immersiveModeEnabled: Boolean)

}
