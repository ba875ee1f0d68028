package ads.mediation

import android.content.Context
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdType
import com.velvovik.sdk.mediation.MediationUnit

interface MediationManager2 {

    val context: Context?

    val adType: AdType

    val adSize: AdSize?

    fun startUnit(unit: MediationUnit)

    fun startNetUnit(net: String, unit: MediationUnit)

    /**
     * force defaults to false, so callers may omit it.
     */
    fun startNetUnitForced(net: String, unit: MediationUnit, force: Boolean = false)

}
