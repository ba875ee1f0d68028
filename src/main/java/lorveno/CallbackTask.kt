/*
 * Delivers one ad event to an optional AdCallback. schedule stores an event code and payload in
 * fields and hands the task to CASHandler.main. The later run() maps the code to the matching
 * listener calls, and codes 4 and 7 each fan out into two calls.
 */
package lorveno

import com.velvovik.basement.CASHandler
import com.velvovik.sdk.AdCallback
import com.velvovik.sdk.AdPaidCallback
import com.velvovik.sdk.AdStatusHandler
import logging.Logger
import logging.buildMessage

internal class CallbackTask(private val callback: AdCallback?) : Runnable {

    /**
     * -1 matches no branch, so a run before any schedule delivers nothing.
     */
    private var code = -1
    private var payload: Any = Unit

    override fun run() {
        val listener = callback ?: return
        dispatch(listener, code, payload)
    }

    fun schedule(code: Int, payload: Any) {
        // The fields are overwritten on each call, so a run that happens after a second schedule
        // sees only the later event.
        this.code = code
        this.payload = payload
        if (callback != null) {
            CASHandler.main(this)
        }
    }

    private fun dispatch(listener: AdCallback, code: Int, payload: Any) {
        try {
            when (code) {
                0 -> listener.onClicked()
                1 -> listener.onComplete()
                2 -> listener.onClosed()
                3 -> listener.onShowFailed(payload as String)
                // Show failed, then closed
                4 -> {
                    // Each nested dispatch has its own try, so a throw in onShowFailed is logged
                    // and onClosed still runs.
                    dispatch(listener, 3, payload)
                    dispatch(listener, 2, payload)
                }
                5 -> listener.onShown(payload as AdStatusHandler)
                6 -> {
                    (listener as? AdPaidCallback)?.onAdRevenuePaid(payload as AdStatusHandler)
                }
                // Shown, then revenue paid
                7 -> {
                    dispatch(listener, 5, payload)
                    dispatch(listener, 6, payload)
                }
            }
        } catch (t: Throwable) {
            // This also catches a payload of the wrong type, which is logged with its event code
            // instead of being thrown.
            Logger.logError(t, buildMessage("Callback: $code", ": "), "CAS.AI", t)
        }
    }
}
