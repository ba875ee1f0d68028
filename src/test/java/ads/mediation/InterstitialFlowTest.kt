/*
 * Drives one interstitial through a full cycle on a single manager. A show before any load fails
 * with the message for code 1001. A load makes the interstitial ready, and a show then delivers
 * shown, clicked, complete and closed in that order. A second show right afterwards fails with the
 * message for code 2001.
 */
package ads.mediation

import android.app.Activity
import ads.integration.errorMessage
import com.velvovik.sdk.AdType
import lorveno.FullscreenPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Interstitial through the Unity stand-in. */
@RunWith(RobolectricTestRunner::class)
// Own sandbox: the SDK keeps process-wide state.
@Config(instrumentedPackages = ["waterfall.inter"])
class InterstitialFlowTest {

    @Test
    fun notReadyThenLoadShowAndInterval() {
        val manager = startManager("com.test.inter", UNITY_SETTINGS, AdType.Interstitial)
        // The activity is only the host passed to each show; it stays resumed throughout.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val early = Events()
        manager.showInterstitial(activity, early)
        waitUntil { early.list.isNotEmpty() }
        assertEquals(listOf("failed:" + errorMessage(1001)), early.list)

        val loads = Events()
        manager.onAdLoadEvent.add(loads)
        manager.loadInterstitial()
        waitUntil { loads.list.contains("loaded") }
        assertTrue(manager.isInterstitialReady)

        val events = Events()
        manager.showInterstitial(activity, events)
        waitUntil { events.list.contains("shown") }
        // The network reports a click while its ad is on screen.
        FullscreenPresenter.currentAgent!!.onAdClicked()
        waitUntil(100) { events.list.contains("closed") }
        // complete is delivered for an interstitial too, between the click and the close.
        assertEquals(listOf("shown", "clicked", "complete", "closed"), events.list)

        // inter_delay 100 s: the next show is refused.
        val again = Events()
        manager.showInterstitial(activity, again)
        waitUntil { again.list.isNotEmpty() }
        assertEquals(listOf("failed:" + errorMessage(2001)), again.list)
    }
}
