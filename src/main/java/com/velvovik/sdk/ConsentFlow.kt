package com.velvovik.sdk

import android.app.Activity
import session.AdsCore

/**
 * Class that specifies how the flow for
 * requesting user consent will be completed.
 *
 * Create a ConsentFlow passing to `withDismissListener` method with Listener.
 * This listener will be called when the flow is closed by the user.
 */
class ConsentFlow @JvmOverloads constructor(isEnabled: Boolean = true) {

    /**
     * Interface definition for a callback should be invoked when the flow is dismissed.
     */
    interface OnDismissListener {

        /**
         * Called with the status of the consent flow.
         */
        fun onDismiss(status: Int)
    }

    /**
     * Starts from the constructor argument, which defaults to true, and can still be changed
     * afterwards.
     */
    var isEnabled: Boolean = isEnabled

    var dismissListener: OnDismissListener? = null

    var privacyPolicyUrl: String? = null

    /**
     * Holds a strong reference to the Activity until it is reassigned.
     */
    var uiContext: Activity? = null

    /**
     * Shows a consent flow to collect user consent.
     */
    fun show() {
        AdsCore.run {
            // The stored status is reset to 0 before showFlow. A status left from an earlier flow
            // does not remain while this one runs.
            settingsStore.setConsentFlowStatus(ConsentStatus.UNDEFINED)
            consentManager.showFlow(this@ConsentFlow)
        }
    }

    /**
     * Sets a listener that will be called when the flow is dismissed.
     */
    fun withDismissListener(listener: OnDismissListener?): ConsentFlow {
        // Builder-style setters return this so calls can be chained.
        dismissListener = listener
        return this
    }

    /**
     * Sets the URL of the privacy policy ulr that need show user,
     * before requesting their consent of usage their personal data.
     *
     * note: The privacy policy URL should provide clear and specific information about the purpose of the usage,
     * disclosure, and retention of the data, not just a simple statement.
     */
    fun withPrivacyPolicy(url: String?): ConsentFlow {
        privacyPolicyUrl = url
        return this
    }

    /**
     * Sets an activity that is used as the UI context of the flow.
     */
    fun withUIContext(activity: Activity?): ConsentFlow {
        uiContext = activity
        return this
    }
}
