/*
 * Covers a rewarded-only setup whose settings carry nothing but an app key. The key is read back
 * from the adapter the registry holds. A rewarded ad is then loaded and shown, and its three
 * callback events are checked in order.
 */
package com.velvovik.adapters

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import session.AdapterRegistry

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["configserver"])
class IronSourceAdapterTest {

    @Test
    fun ironSourceRewardedLoadsAndShows() {
        val manager = startManager("com.test.ironsource", """
            {"providers": [{"net": "IronSource", "label": "", "lvl": 0, "settings": "{\"appId\": \"iron-key\"}"}],
             "bEcpm": [-1.0], "iEcpm": [-1.0], "rEcpm": [1.0],
             "inter_delay": 0, "consentFlow": 0, "userIP": "127.0.0.1"}""")
        // Started with the app key from the settings.
        assertEquals("iron-key", (AdapterRegistry.getAdapter("IronSource") as IronSourceAdapter).appID)

        // No banner is tried here, since these settings give no banner placement.
        manager.loadRewardedAd()
        waitUntil { manager.isRewardedAdReady }
        val callback = RecordingCallback()
        manager.showRewardedAd(newActivity(), callback)
        waitUntil { "closed" in callback.events }
        assertEquals(listOf("shown:IronSource", "complete", "closed"), callback.events)
    }
}
