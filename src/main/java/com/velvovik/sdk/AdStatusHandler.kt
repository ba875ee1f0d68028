package com.velvovik.sdk

/**
 * Mostly read-only state of one ad; toggleIgnoreMode is the only mutating member.
 */
interface AdStatusHandler {

    val creativeIdentifier: String

    val adType: AdType

    val network: String

    val versionInfo: String

    val isAdCached: Boolean

    val priceAccuracy: Int

    val cpm: Double

    val impressionDepth: Int

    val lifetimeRevenue: Double

    val status: String

    val identifier: String

    val error: String

    fun toggleIgnoreMode()

}
