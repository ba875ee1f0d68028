/*
 * Copies an ad's identifying data, price and creative id when built and computes the revenue
 * tracked for one impression. In track, test mode and an empty network name stop all tracking, and
 * the LastPage network is never tracked.
 */
package lorveno

import android.util.Log
import com.velvovik.sdk.AdStatusHandler
import session.AdsCore
import kotlin.math.round

internal class ImpressionInfo(
    ad: AdStatusHandler,
    price: Double,
    override val priceAccuracy: Int
) : AdStatusHandler {

    override val adType = ad.adType
    override val network = ad.network
    private val versionInfo = ad.getVersionInfo()
    override val identifier = ad.identifier
    override val impressionDepth = ad.impressionDepth
    override val lifetimeRevenue = ad.lifetimeRevenue
    /**
     * Revenue is 0.0 when priceAccuracy is 2. Otherwise it is price times the analytics ratio,
     * rounded to six decimals, so 0.0012345678 with a ratio of 1 gives 0.001235.
     */
    val revenue: Double = if (priceAccuracy == 2) {
        0.0
    } else {
        round(price * AdsCore.analytics.getRevenueRatio() * 1e6) / 1e6
    }
    /**
     * price is per impression, so 0.0025 gives a cpm of 2.5.
     */
    override val cpm = price * 1000.0

    override fun isAdCached() = true
    override val status: String
        get() = ""
    override val error: String
        get() = ""

    /**
     * Read once. A lookup that throws is logged and stored as null.
     */
    private val creativeIdentifier = try {
        ad.getCreativeIdentifier()
    } catch (error: Throwable) {
        Log.e("CAS.AI", "[${ad.network}] Get creative ID failed: ${error.javaClass.name}", error)
        null
    }

    fun track(context: android.content.Context?) {
        if (AdsCore.testModeOverride == true || network.isEmpty()) return

        if (network != "LastPage") {
            if (context != null) AdsCore.recordImpression(context, revenue)
            AdsCore.analytics.trackImpression(this)
        }
    }

    override fun toggleIgnoreMode() {}

    override fun getVersionInfo() = versionInfo

    override fun getCreativeIdentifier() = creativeIdentifier
}
