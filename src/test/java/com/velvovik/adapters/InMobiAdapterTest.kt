/*
 * Checks the rewarded and banner paths of one network, whose settings give numeric placement ids
 * and no interstitial placement. After confirming the adapter type in the registry, it shows a
 * rewarded ad and expects shown, complete and closed in order. It then loads a banner with a
 * single child view.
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
class InMobiAdapterTest {

    @Test
    fun inMobiBidsLoadAndShowRewardedAndBanner() {
        val manager = startManager("com.test.inmobi", """
            {"providers": [{"net": "InMobi", "label": "", "lvl": 0, "settings":
              "{\"accountId\": \"inmobi-account\", \"banner_Id\": 101, \"reward_Id\": 103}"}],
             "bEcpm": [1.0], "iEcpm": [-1.0], "rEcpm": [1.0], "consentFlow": 0, "userIP": "127.0.0.1"}""")
        assertTrue(AdapterRegistry.getAdapter("InMobi") is InMobiAdapter)

        manager.loadRewardedAd()
        waitUntil { manager.isRewardedAdReady }
        val callback = RecordingCallback()
        manager.showRewardedAd(newActivity(), callback)
        // A rewarded show reports the same three events as an interstitial show, in the same
        // order.
        waitUntil { "closed" in callback.events }
        assertEquals(listOf("shown:InMobi", "complete", "closed"), callback.events)

        val banner = loadBanner(newActivity(), manager)
        assertEquals(1, banner.childCount)
    }
}
