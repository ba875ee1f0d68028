package ads.mediation

import com.velvovik.sdk.mediation.MediationInfo
import com.velvovik.sdk.mediation.MediationUnit

/**
 * Carries a network and its fixed floor price. It never allows a request of its own and never
 * reports a cached ad.
 */
internal class WaterfallUnit(
    info: MediationInfo,
    private val cpm: Double
) : MediationUnit(info) {

    init {
        setStatusCode(1)
    }

    override fun getCpm() = cpm

    override fun getCreativeIdentifier() = null

    override fun isRequestAllowed() = false

    override fun isAdCached() = false

}
