/*
 * Tests the consent dialog and what it stores. The activity and flow are built for each test
 * instance, and the dismiss listener copies the status into a field. One test accepts and then
 * declines, checking the status, the settings store and the saved preferences. The other starts a
 * manager with this flow and checks that its completion listener waits until the dialog is
 * answered.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.os.Looper
import android.view.View
import com.velvovik.sdk.CAS
import com.velvovik.sdk.ConsentFlow
import com.velvovik.sdk.InitialConfiguration
import com.velvovik.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import session.AdsCore

/** The consent dialog, its result and the ads work held while it shows. */
@RunWith(RobolectricTestRunner::class)
// Own sandbox: AdsCore keeps the consent and manager state for the whole process.
@Config(instrumentedPackages = ["com.velvovik.internal.consent"])
class ConsentFlowTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var status = -1
    private val flow = ConsentFlow().withUIContext(activity)
        .withDismissListener(object : ConsentFlow.OnDismissListener {
            override fun onDismiss(status: Int) {
                this@ConsentFlowTest.status = status
            }
        })

    // The SDK thread may wait for the main thread, so the main looper is run while waiting.
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 200) {
            // The looper is idled before each check so posted work runs first; after 200 tries of
            // 20 ms, about 4 s, this returns without failing and leaves the outcome to the
            // assertions.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    private fun click(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        // Waits until the manager reports no dialog showing, so the click's effects are settled
        // before anything is asserted.
        idleUntil { !AdsCore.consentManager.isShowing }
    }

    @Test
    fun acceptAndDeclineAreSaved() {
        flow.show()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        click(R.id.consentAccept)
        assertEquals(1, status)
        assertEquals(1, AdsCore.settingsStore.gdpr)
        // Accept saves 1 under privacy_gdpr; the default of 0 tells a saved value apart from none.
        assertEquals(1, AdsCore.getPreferences().getInt("privacy_gdpr", 0))

        flow.show()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The same flow object is shown again, and decline replaces the earlier accept.
        click(R.id.consentDecline)
        assertEquals(2, status)
        assertEquals(2, AdsCore.getPreferences().getInt("privacy_gdpr", 0))
        // Decline stores 2 for gdpr and also writes 1 under privacy_ccpa.
        assertEquals(1, AdsCore.getPreferences().getInt("privacy_ccpa", 0))
    }

    @Test
    fun initializationWaitsForTheDialog() {
        var config: InitialConfiguration? = null
        CAS.buildManager().withTestAdMode(true).withConsentFlow(flow)
            .withCompletionListener { config = it }.initialize(activity)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Still null while the dialog shows, so initialization has not completed yet.
        assertNull(config)
        click(R.id.consentAccept)
        // Answering the dialog lets initialization finish, and the completion listener then
        // delivers its configuration.
        idleUntil { config != null }
        assertEquals(1, status)
        assertNotNull(config)
    }
}
