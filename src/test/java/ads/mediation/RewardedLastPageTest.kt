/*
 * Covers two rewarded paths. A filled rewarded ad reports shown, complete and closed. With no
 * providers, a rewarded show falls back to the last-page screen instead. The second test captures
 * the intent that the show starts, runs LastPageActivity from it, taps its Open button and
 * destroys it. The activity's shown, clicked and closed callbacks then reach the listener.
 */
package ads.mediation

import android.app.Activity
import android.view.View
import com.velvovik.internal.lastpagead.LastPageActivity
import com.velvovik.sdk.AdType
import com.velvovik.sdk.LastPageAdContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Rewarded and last-page interstitial. */
@RunWith(RobolectricTestRunner::class)
// Own sandbox: the SDK keeps process-wide state.
@Config(instrumentedPackages = ["waterfall.reward"])
class RewardedLastPageTest {

    /**
     * Built once per test, since JUnit creates a new instance for each test method.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun rewardCompletesWhenEarned() {
        val manager = startManager("com.test.reward", UNITY_SETTINGS, AdType.Rewarded)
        val loads = Events()
        manager.onAdLoadEvent.add(loads)
        manager.loadRewardedAd()
        waitUntil { loads.list.contains("loaded") }

        val events = Events()
        manager.showRewardedAd(activity, events)
        waitUntil(100) { events.list.contains("closed") }
        assertEquals(listOf("shown", "complete", "closed"), events.list)
    }

    @Test
    fun lastPageShownWhenNothingFillsAndNotRewarded() {
        val manager = startManager("com.test.lastpage", """{"providers": []}""", AdType.Rewarded)
        manager.lastPageAdContent = LastPageAdContent("Songs", "More songs", "")
        // Content with an empty destination is not kept, so the property reads back null.
        assertNull(manager.lastPageAdContent)
        manager.lastPageAdContent = LastPageAdContent("Songs", "More songs", "https://example.com")

        val events = Events()
        manager.showRewardedAd(activity, events)
        // peek leaves the intent queued; nextStartedActivity below then takes it.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(
            LastPageActivity::class.java, shadowOf(activity).nextStartedActivity
        ).setup()
        val open = ArrayList<View>()
        // Finds the button by the text LastPageActivity gives it. Clicking it reports the click
        // and starts a view intent.
        screen.get().window.decorView.findViewsWithText(open, "Open", View.FIND_VIEWS_WITH_TEXT)
        open[0].performClick()
        // The close is reported only when the screen is destroyed, through
        // LastPageActivity.onDestroy.
        screen.pause().stop().destroy()
        waitUntil(100) { events.list.contains("closed") }
        // The last page never earns the reward.
        assertEquals(listOf("shown", "clicked", "closed"), events.list)
    }
}
