/*
 * Base for a consent dialog that runs as a Runnable on the main thread and runs again from
 * activity lifecycle callbacks. Each run drops the previous dialog. If consent is not required, it
 * ends at once with the last stored result; otherwise it builds, configures and shows a dialog
 * through subclass hooks. dismissWithResult calls the flow's listener on the calling thread. Then,
 * on the background thread, it saves the result and unregisters this dialog from the consent
 * manager.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.Log
import com.velvovik.basement.CASHandler
import com.velvovik.sdk.ConsentFlow
import lorveno.FullscreenPresenter
import logging.Logger
import logging.buildMessage
import session.ActivityObserver
import session.AdsCore

internal abstract class BaseConsentDialog(private val flow: ConsentFlow) : Runnable,
    ActivityObserver {
    private var dialog: Dialog? = null

    /**
     * Dismissing first keeps a re-run from leaving an older dialog on screen.
     */
    override fun run() {
        dialog?.dismiss()
        dialog = null
        if (!isConsentRequired) {
            dismissWithResult(AdsCore.settingsStore.lastConsentResult())
            return
        }
        val activity = flow.uiContext
        // Without a live activity nothing is shown; onResumed supplies one and runs again.
        if (activity == null || activity.isFinishing) {
            if (AdsCore.isDebugMode) {
                Log.d("CAS.AI", "The consent flow is waiting for the Activity.")
            }
            return
        }
        // Nothing is shown while a fullscreen ad is showing or the host is the ad activity; the
        // next resume tries again.
        if (FullscreenPresenter.isShowing() || activity.javaClass.name == AD_ACTIVITY) {
            return
        }
        try {
            val dialog = DialogFactory.create(activity)
            configureDialog(dialog, activity)
            dialog.show()
            this.dialog = dialog
        } catch (th: Throwable) {
            Logger.logError(th, buildMessage("Create GDPR dialog failed", ": "), "CAS.AI", th)
            dismissWithResult(AdsCore.settingsStore.lastConsentResult())
        }
    }

    override fun onDestroyed(activity: Activity) {
        // Re-runs when its own activity is destroyed. The old dialog is dropped, and the flow
        // waits for the next resumed activity.
        if (activity == flow.uiContext) {
            flow.uiContext = null
            CASHandler.main(this)
        }
    }

    /**
     * Every resume makes that activity the host and re-runs, so the dialog is rebuilt on whichever
     * activity comes to the front.
     */
    override fun onResumed(activity: Activity) {
        flow.uiContext = activity
        CASHandler.main(this)
    }

    protected abstract val isConsentRequired: Boolean

    protected abstract fun configureDialog(dialog: Dialog, context: Context)

    protected abstract fun saveConsentResult(consentResult: Int)

    fun dismissWithResult(consentResult: Int) {
        dialog?.dismiss()
        dialog = null
        try {
            flow.dismissListener?.onDismiss(consentResult)
        } catch (e: Throwable) {
            Logger.logError(e, buildMessage("Consent Flow on dismiss listener error", ": "), "CAS.AI", e)
        }
        // Saving and removal go to the background thread, after the listener call, so the listener
        // sees the result before it is stored.
        CASHandler.post { finishDismiss(this, consentResult) }
    }

    val privacyPolicyLink: String
        get() {
            val privacyUrl = flow.privacyPolicyUrl
            // An empty URL counts as missing, the same as null.
            if (privacyUrl != null && privacyUrl.isNotEmpty()) return privacyUrl
            if (AdsCore.isDebugMode) {
                Log.d(
                    "CAS.AI",
                    "The consent flow have no link to App's Privacy policy." +
                            " If you would like to present a link in consent dialog, then call" +
                            "\nCAS.buildManager().withConsentFlow(ConsentFlow()" +
                            ".withPrivacyPolicy(\"url\")).initialize(this)"
                )
            }
            return "https://privacy.example/policy.html"
        }

    companion object {
        private const val AD_ACTIVITY = "com.google.android.gms.ads.AdActivity"

        /**
         * Removal unregisters the lifecycle listener; if this was the active dialog, it also lets
         * pending actions run.
         */
        private fun finishDismiss(target: BaseConsentDialog, consentResult: Int) {
            target.saveConsentResult(consentResult)
            AdsCore.consentManager.removeDialog(target)
        }
    }
}
