/*
 * Shows the consent dialog on one activity, then destroys that activity without finishing it. The
 * test checks that the dialog goes away while the dismiss listener is not called. Only building a
 * second activity is needed for the same pending flow to show its dialog again. Accepting there
 * finally reports status 1.
 */
package com.velvovik.internal.consent

import ads.mediation.waitUntil
import android.app.Activity
import android.view.View
import com.velvovik.sdk.ConsentFlow
import com.velvovik.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The consent dialog across its activity's destruction. */
@RunWith(RobolectricTestRunner::class)
// Own sandbox: the SDK hears the lifecycle of the first application in a sandbox only.
@Config(instrumentedPackages = ["com.velvovik.internal.consent.lifecycle"])
class ConsentDialogLifecycleTest {
    /**
     * -1 means the listener has not run yet; accepting sets it to 1.
     */
    private var status = -1

    @Test
    fun destroyedActivityDropsDialogUntilNextActivity() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        ConsentFlow().withUIContext(controller.get())
            .withDismissListener(object : ConsentFlow.OnDismissListener {
                override fun onDismiss(status: Int) {
                    this@ConsentDialogLifecycleTest.status = status
                }
            }).show()
        // The safe call is needed because no dialog may exist yet when the wait begins; the later
        // waits call it directly since one has been shown.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // A configuration change destroys the activity without finishing it: no dialog is shown
        // on it, and the flow stays pending.
        controller.pause().stop().destroy()
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        // Still -1: destroying the activity alone does not dismiss the flow.
        assertEquals(-1, status)

        // Nothing is called on the flow here; building a new activity is enough for the dialog to
        // appear on it.
        Robolectric.buildActivity(Activity::class.java).setup()
        waitUntil { ShadowDialog.getLatestDialog().isShowing }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.consentAccept).performClick()
        waitUntil { status == 1 }
    }
}
