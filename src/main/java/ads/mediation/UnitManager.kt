/*
 * The contract a mediation unit uses to reach its manager; MediationConfig implements it for the
 * waterfall. Units read the context, ad type and size from the manager and report their status and
 * log lines through it. context and adSize are nullable, so a unit must cope when either is
 * absent.
 */
package ads.mediation

import android.content.Context
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdType
import com.velvovik.sdk.mediation.MediationUnit

/**
 * The manager a unit belongs to, the waterfall or the bidding one: it reports the unit's status
 * changes and log lines.
 */
interface UnitManager {

    val context: Context?

    val adType: AdType

    val adSize: AdSize?

    fun notifyStatus(unit: MediationUnit)

    fun logWarning(message: String, unit: MediationUnit)

    /**
     * verbose defaults to false, so callers may omit it.
     */
    fun log(message: String, unit: MediationUnit, verbose: Boolean = false)

}
