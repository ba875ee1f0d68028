/*
 * Tracks one impression of a fixed Interstitial ad through ImpressionInfo and checks both results.
 * The first is the single event that a test handler on CASAnalytics receives. The second is the
 * depth and revenue counters in the application's preferences.
 */
package session

import ads.integration.CasSettings
import android.os.Bundle
import com.velvovik.basement.CASAnalytics
import com.velvovik.sdk.AdStatusHandler
import com.velvovik.sdk.AdType
import lorveno.ImpressionInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsImpressionTest {

    private val ad = object : AdStatusHandler {
        override val adType = AdType.Interstitial
        override val network = "Unity"
        override val identifier = "inter_unit"
        override val priceAccuracy = 0
        override val cpm = 2.5
        override val impressionDepth = 0
        override val lifetimeRevenue = 0.0
        override val status = ""
        override val error = ""
        override fun getCreativeIdentifier(): String? = null
        override fun getVersionInfo() = ""
        override fun isAdCached() = true
        override fun toggleIgnoreMode() {}
    }

    @Test
    fun impressionReachesHandlerAndIsCountedInPrefs() {
        val context = RuntimeEnvironment.getApplication()
        val events = ArrayList<Pair<String, Bundle>>()
        CASAnalytics.handler = object : CASAnalytics.Handler {
            override fun log(eventName: String, content: Bundle) {
                events += eventName to content
            }
        }
        // 0x80 turns the CAS impression event on.
        AdsCore.analytics.applyConfig(CasSettings().apply { collectAnalytics = 0x80 })
        // Read first because the counters may already hold values in this process; only the
        // increase is checked.
        val depth = AdsCore.impressionDepth
        val revenue = AdsCore.impressionRevenue

        ImpressionInfo(ad, 0.0025, 0).track(context)

        // single() fails unless exactly one event was logged.
        assertEquals(CASAnalytics.eventNameForImpressions, events.single().first)
        assertEquals(0.0025, events.single().second.getDouble("value"), 1e-9)
        val prefs = context.getPrefs()
        assertEquals(depth + 1, prefs.getInt("prefs_impression_depth", 0))
        // Revenue is kept as a long: 0.0025 adds 2500, so one stored unit is a millionth of the
        // value (2500 / 0.0025 = 1,000,000).
        assertEquals(revenue + 2500L, prefs.getLong("prefs_impression_revenue", 0L))
    }
}
