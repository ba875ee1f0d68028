/*
 * Exposes one ad's type, network, pricing accuracy, CPM, revenue, status, identifier and error,
 * plus a toggle for its ignore mode.
 */
package com.velvovik.sdk

interface AdStatusHandler {

    fun getCreativeIdentifier(): String?

    val adType: AdType

    val network: String

    fun getVersionInfo(): String

    fun isAdCached(): Boolean

    val priceAccuracy: Int

    val cpm: Double

    val impressionDepth: Int

    val lifetimeRevenue: Double

    val status: String

    val identifier: String

    val error: String

    fun toggleIgnoreMode()

}
