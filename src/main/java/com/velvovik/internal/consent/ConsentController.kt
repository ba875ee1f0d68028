/*
 * Holds at most one pending consent flow and at most one active consent dialog. The flow starts as
 * a default instance. updateFlow may replace or disable it until showIfEnabled or showFlow
 * consumes it; after that, updates are ignored. showFlow copies the flow and fills in a host
 * activity. It ends any open dialog with UNDEFINED, then registers the new dialog for lifecycle
 * callbacks and runs it on the main thread.
 */
package com.velvovik.internal.consent

import android.util.Log
import com.velvovik.basement.CASHandler
import com.velvovik.sdk.ConsentFlow
import com.velvovik.sdk.ConsentStatus
import session.AdsCore

internal class ConsentController {
    private var flow: ConsentFlow? = ConsentFlow()
    private var activeDialog: ConsentDialog? = null

    val isShowing: Boolean
        get() = activeDialog != null

    fun showIfEnabled() {
        val lastFlow = flow ?: return
        if (!lastFlow.isEnabled) {
            flow = null
            return
        }
        if (AdsCore.isDebugMode) {
            Log.d(
                "CAS.AI",
                "The consent flow is presented automatically." +
                        " If you don't want to ask the user's consent, then call " +
                        "\nCAS.buildManager().withConsentFlow(ConsentFlow(false)).initialize(this)"
            )
        }
        showFlow(lastFlow)
    }

    fun updateFlow(flow: ConsentFlow?) {
        // A null flow means it was already shown or disabled, so later updates do nothing.
        if (this.flow == null) return
        if (flow == null) return
        if (!flow.isEnabled) {
            if (AdsCore.isDebugMode) {
                Log.d("CAS.AI", "Auto present Consent flow is disabled")
            }
            this.flow = null
            return
        }
        this.flow = ConsentFlow(flow.isEnabled)
            .withDismissListener(flow.dismissListener)
            .withUIContext(flow.uiContext)
            .withPrivacyPolicy(flow.privacyPolicyUrl)
    }

    fun showFlow(flow: ConsentFlow) {
        this.flow = null
        if (!flow.isEnabled) return

        // A new ConsentFlow is built, so the dialog's writes to uiContext stay off the caller's
        // object.
        val flow = ConsentFlow(flow.isEnabled)
            .withDismissListener(flow.dismissListener)
            .withUIContext(flow.uiContext)
            .withPrivacyPolicy(flow.privacyPolicyUrl)

        val activity = flow.uiContext
        if (activity != null) {
            AdsCore.initContext(activity)
        } else {
            flow.uiContext = AdsCore.getContextService().activityOrNull
        }
        // Ending the old dialog with UNDEFINED still calls its listener, and removes it through
        // removeDialog on the background thread.
        activeDialog?.dismissWithResult(ConsentStatus.UNDEFINED)
        val dialog = ConsentDialog(flow)
        AdsCore.lifecycleTracker.listeners.add(dialog)
        CASHandler.main(dialog)
        activeDialog = dialog
    }

    fun removeDialog(model: BaseConsentDialog) {
        AdsCore.lifecycleTracker.listeners.remove(model)
        if (activeDialog == model) {
            activeDialog = null
            // Only clearing the active dialog releases pending actions; removing a replaced one
            // does not.
            AdsCore.flushPendingActions()
        }
    }
}
