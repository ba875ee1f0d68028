/*
 * Checks two parts of the integration tooling. validateIntegration must log one ">> [ name ]" line
 * for each network that has an adapter class name. In test mode, a manager's showInterstitial must
 * start IntegrationPageActivity. On that page, tapping the mediation adapter button fills a list
 * with one row per checker step, and the marks of a network step and the project step are checked.
 */
package com.velvovik.internal.integration

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.integration.IntegrationState
import ads.mediation.NetworkAdapterResult
import com.velvovik.sdk.AdNetwork
import com.velvovik.sdk.CAS
import com.velvovik.sdk.ConsentFlow
import com.velvovik.sdk.InitialConfiguration
import com.velvovik.sdk.R
import configserver.RemoteConfigServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The integration log report and the test-mode integration page. */
@RunWith(RobolectricTestRunner::class)
// Own sandbox: AdsCore keeps the first test-mode choice for the whole process.
@Config(instrumentedPackages = ["com.velvovik.internal.integration"])
class IntegrationPageTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 200) {
            // The looper is idled before each check so logs posted to the main thread are counted;
            // after 200 tries of 20 ms it returns, and the assertions below report what is
            // missing.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun validateIntegrationLogsEachNetwork() {
        CAS.validateIntegration(activity)
        // Each network that has an adapter name gets a ">> [ name ]" line.
        val names = AdNetwork.values().filter { it.isNotEmpty() }
            .mapNotNull { NetworkAdapterResult.toAdapterClassName(it) }
        var lines = emptyList<String>()
        idleUntil {
            // The log is read again on each try, since lines keep arriving while the check runs.
            lines = ShadowLog.getLogsForTag("CASIntegrationHelper").map { it.msg }
            names.all { name -> lines.any { it.startsWith(">> [ $name ]") } }
        }
        // Asserting name by name makes a failure message name the network whose line is missing.
        for (name in names) assertTrue(name, lines.any { it.startsWith(">> [ $name ]") })
        // The stand-in adapter is found under its stem name.
        assertTrue(lines.any { it.startsWith(">> [ UnityAds ]") && !it.contains("MISSING") })
    }

    @Test
    fun testModeShowOpensIntegrationPage() {
        var config: InitialConfiguration? = null
        val server = RemoteConfigServer.start(RemoteConfigServer.DEFAULT_SETTINGS)
        val manager = CAS.buildManager().withManagerId("probe.ip.lullaby").withTestAdMode(true)
            .withConsentFlow(ConsentFlow(false)).withCompletionListener { config = it }.initialize(activity)
        idleUntil { config != null }
        // The server can stop once the configuration has arrived; the project check at the end
        // relies on the settings the manager cached.
        server.stop()
        // In test mode this starts an activity instead of showing an ad; the null callback means
        // no events are wanted.
        manager.showInterstitial(activity, null)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        // Polls the application's queue of started activities; nextStartedActivity takes the
        // intent it returns off that queue.
        idleUntil { intent = app.nextStartedActivity; intent != null }
        assertEquals(IntegrationPageActivity::class.java.name, intent!!.component!!.className)

        // The page is built from the intent the manager started, so it gets the same extras.
        val page = Robolectric.buildActivity(IntegrationPageActivity::class.java, intent).setup().get()
        page.findViewById<View>(R.id.btn_mediation_adapter).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val rows = page.findViewById<RecyclerView>(R.id.rv_mediation_adapters)
        val steps = page.getMediationChecker()!!.steps
        assertFalse(steps.isEmpty())
        // One row per step: childCount counts the row views attached to the list, and here that
        // matches the number of steps.
        assertEquals(steps.size, rows.childCount)
        // The Chartboost stand-in's SDK 9.10.0 is above the required 9.3.0.
        assertEquals(IntegrationState.DONE, steps.first { it.name == "Chartboost" }.sdk.mark)
        // The project step finds the settings the manager fetched and cached.
        assertEquals(IntegrationState.DONE, page.getMediationChecker()!!.checkProjectConfig().mark)
    }
}
