/*
 * Checks interstitials shown when the app returns from the background. After one interstitial
 * loads, the first return after skipNextAppReturnAds shows nothing, and the next return shows an
 * ad that runs to its close. With a null callback, a later return still shows, which is seen
 * through the presenter's last-shown time. leaveAndReturn pauses the activity, moves the test
 * clock 73 s in two steps, and resumes it.
 */
package ads.mediation

import android.app.Activity
import android.os.Looper
import com.velvovik.sdk.AdType
import lorveno.FullscreenPresenter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** An interstitial when the app comes back, not after skipNextAppReturnAds. */
@RunWith(RobolectricTestRunner::class)
// session and lorveno on the test clock, so the return and interval checks see time pass.
@Config(instrumentedPackages = ["session", "lorveno"])
class AppReturnTest {

    private fun leaveAndReturn(screen: ActivityController<Activity>) {
        screen.pause()
        // Away long enough for the pause to count (2 s) and the return delays to end.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        Thread.sleep(200)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(70))
        screen.resume()
    }

    @Test
    fun returnAdShownUnlessSkipped() {
        val manager = startManager("com.test.return", UNITY_SETTINGS, AdType.Interstitial)
        val loads = Events()
        // Load events go to their own recorder, so each show recorder holds only that show's
        // callbacks.
        manager.onAdLoadEvent.add(loads)
        manager.loadInterstitial()
        waitUntil { loads.list.contains("loaded") }

        val events = Events()
        manager.enableAppReturnAds(events)
        manager.skipNextAppReturnAds()
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        leaveAndReturn(screen)
        // A real sleep plus an idle of the main looper lets any pending show work run before the
        // test asserts that no event arrived.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), events.list)

        leaveAndReturn(screen)
        // The clock steps 100 ms per turn, so the shown ad runs on until it closes.
        waitUntil(100) { events.list.contains("closed") }
        assertEquals("shown", events.list[0])

        // Without a callback: the manager still loads, and the return ad shows.
        manager.enableAppReturnAds(null)
        manager.loadInterstitial()
        waitUntil { loads.list.count { it == "loaded" } == 2 }
        val lastShown = FullscreenPresenter.lastShownTime.get()
        // Moves the clock past the 100 s inter_delay since the last show, so the interval does not
        // block this show.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100))
        leaveAndReturn(screen)
        // The callback is null, so a later last-shown time is the only sign that the ad appeared.
        waitUntil(100) { FullscreenPresenter.lastShownTime.get() > lastShown }
    }
}
