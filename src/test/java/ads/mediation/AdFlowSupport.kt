/*
 * Provides shared scaffolding for the Robolectric ad tests: a polling wait that drives the main
 * looper and the test clock, an event recorder that implements both callback interfaces, canned
 * settings JSON, and a manager factory. startManager serves the settings from a local config
 * server while the manager initializes, and returns only after initialization completes, before
 * any load or show is tried.
 */
package ads.mediation

import android.os.Looper
import com.velvovik.sdk.AdCallback
import com.velvovik.sdk.AdLoadCallback
import com.velvovik.sdk.AdStatusHandler
import com.velvovik.sdk.AdType
import com.velvovik.sdk.CAS
import com.velvovik.sdk.ConsentFlow
import com.velvovik.sdk.MediationManager
import configserver.RemoteConfigServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Test helpers for the fullscreen and bidding flows. */

/** Runs the main looper, moving the clock [stepMs] each turn, until [done] holds. */
fun waitUntil(stepMs: Long = 0, done: () -> Boolean) {
    // Runs at most 300 turns with a 20 ms real sleep each, about six seconds. With stepMs of 100,
    // the test clock moves up to 30 s.
    for (i in 0 until 300) {
        if (done()) return
        if (stepMs > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(stepMs))
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // Fails with "timed out" only when done is still false after the last turn.
    assertTrue("timed out", done())
}

/** Records ad and load callbacks in order. */
class Events : AdCallback, AdLoadCallback {
    /**
     * The list is copy-on-write, so callbacks can append to it while the test reads it.
     */
    val list = CopyOnWriteArrayList<String>()
    override fun onShown(ad: AdStatusHandler) { list += "shown" }
    override fun onClicked() { list += "clicked" }
    override fun onShowFailed(message: String) { list += "failed:$message" }
    override fun onClosed() { list += "closed" }
    override fun onComplete() { list += "complete" }
    override fun onAdLoaded(type: AdType) { list += "loaded" }
    override fun onAdFailedToLoad(type: AdType, error: String) { list += "loadFailed" }
}

/** Settings with Unity (stand-in) for interstitial and rewarded at floor 1.0. */
const val UNITY_SETTINGS = """{"providers": [{"net": "Unity", "label": "", "lvl": 0,
 "settings": "{\"inter_Id\": \"Interstitial_Android\", \"reward_Id\": \"Rewarded_Android\"}"}],
 "bEcpm": [-1.0], "iEcpm": [1.0], "rEcpm": [1.0], "inter_delay": 100}"""

/** Starts a manager with [settings] from the config stand-in, in manual loading mode. */
fun startManager(id: String, settings: String, vararg types: AdType): MediationManager {
    CAS.settings.loadingMode = 5
    val server = RemoteConfigServer.start(settings)
    // Set by the completion listener. waitUntil idles the main looper so the listener gets to run.
    var done = false
    val manager = CAS.buildManager().withManagerId(id).withAdTypes(*types).withConsentFlow(ConsentFlow(false))
        .withCompletionListener { done = true }.initialize(RuntimeEnvironment.getApplication())
    waitUntil { done }
    // The config server is stopped as soon as initialization has completed.
    server.stop()
    return manager
}
