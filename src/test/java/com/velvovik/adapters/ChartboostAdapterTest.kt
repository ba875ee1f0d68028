/*
 * Initializes a manager whose settings list a single network with banner and interstitial
 * placements. It checks that the registry built that network's adapter and that an interstitial
 * loads and shows with its three events in order. It then checks that a banner loads and attaches
 * exactly one ad view.
 */
package com.velvovik.adapters

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import session.AdapterRegistry

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["configserver"])
class ChartboostAdapterTest {

    @Test
    fun chartboostInterstitialAndBannerLoadAndShow() {
        val manager = startManager("com.test.chartboost", """
            {"providers": [{"net": "Chartboost", "label": "", "lvl": 0, "settings":
              "{\"appId\": \"${"a".repeat(24)}\", \"signature\": \"${"s".repeat(40)}\", \"banner_Id\": \"Default\", \"inter_Id\": \"Default\"}"}],
             "bEcpm": [1.0], "iEcpm": [1.0], "rEcpm": [-1.0],
             "inter_delay": 0, "consentFlow": 0, "userIP": "127.0.0.1"}""")
        assertTrue(AdapterRegistry.getAdapter("Chartboost") is ChartboostAdapter)

        manager.loadInterstitial()
        waitUntil { manager.isInterstitialReady }
        val callback = RecordingCallback()
        manager.showInterstitial(newActivity(), callback)
        // closed is the last event, so waiting for it means the earlier events are already
        // recorded when the list is compared.
        waitUntil { "closed" in callback.events }
        assertEquals(listOf("shown:Chartboost", "complete", "closed"), callback.events)

        val banner = loadBanner(newActivity(), manager)
        assertEquals(1, banner.childCount)
    }
}
