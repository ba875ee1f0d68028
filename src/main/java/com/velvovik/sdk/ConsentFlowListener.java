package com.velvovik.sdk;

/**
 * Listener for the end of the consent flow.
 */
@FunctionalInterface
public interface ConsentFlowListener {

    /**
     * Called when the consent dialog is dismissed.
     */
    void onConsentDialogDismiss();
}
