/*
 * One-shot timeout for a mediation unit request: schedule calls beginRequest, holds the unit
 * weakly and posts this job to CASHandler. When the job runs, the unit, if still alive, gets
 * onRequestTimeout. cancel drops the unit and removes the pending callback from the handler
 * recorded through setThread.
 */
package ads.mediation

import android.os.Handler
import com.velvovik.basement.CASHandler
import com.velvovik.basement.CASJob
import com.velvovik.sdk.CAS
import com.velvovik.sdk.mediation.MediationUnit
import java.lang.ref.WeakReference
import ads.integration.loadTimeout

open class RequestTimeoutJob : CASJob {

    private var requestedUnit: WeakReference<MediationUnit>? = null
    private var timeoutHandler: Handler? = null

    override fun cancel() {
        requestedUnit = null
        timeoutHandler?.removeCallbacks(this)
        timeoutHandler = null
    }

    override fun getThread(): Handler? = timeoutHandler

    override fun isActive(): Boolean {
        return requestedUnit?.get() != null
    }

    override fun run() {
        timeoutHandler = null
        requestedUnit?.get()?.onRequestTimeout()
        requestedUnit = null
    }

    override fun setThread(handler: Handler?) {
        timeoutHandler = handler
    }


    /**
     * For example, a loadTimeout of 10000 gives a delay of 2000.
     */
    fun schedule(unit: MediationUnit) {
        unit.beginRequest()
        requestedUnit = WeakReference(unit)
        // Fires after a fifth of the configured load timeout
        CASHandler.post(loadTimeout(CAS.settings) / 5L, this)
    }

    /**
     * True when no unit is held or it was collected, so a cleared job accepts any unit.
     */
    fun isCurrentUnit(unit: MediationUnit): Boolean {
        val current = requestedUnit?.get()
        return current == null || current == unit
    }
}
