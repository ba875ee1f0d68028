/*
 * Returns a new Dialog on each call, tied to the given activity; showing and dismissing it are
 * left to the caller.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import com.velvovik.sdk.R

/**
 * Makes the consent dialog from its layout; ConsentDialog fills it in. Not cancelable, so the
 * flow only ends through accept or decline.
 */
internal object DialogFactory {
    fun create(activity: Activity): Dialog = Dialog(activity).apply {
        setContentView(R.layout.cas_consent_dialog)
        setCancelable(false)
    }
}
