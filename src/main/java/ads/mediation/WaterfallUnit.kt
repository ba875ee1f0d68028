/*
 * Waterfall entry whose price is fixed at construction: it starts at status 1, never allows its
 * own request and never reports a cached ad or creative identifier.
 */
package ads.mediation

import com.velvovik.sdk.mediation.MediationInfo
import com.velvovik.sdk.mediation.MediationUnit

internal class WaterfallUnit(
    info: MediationInfo,
    override val cpm: Double
) : MediationUnit(info) {

    init {
        statusCode = 1
    }

    override fun getCreativeIdentifier() = null

    override val isRequestAllowed = false

    override fun isAdCached() = false

}
