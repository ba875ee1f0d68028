/*
 * Checks that the settings' app id reaches the adapter the registry holds. It then loads and shows
 * an interstitial, expecting shown, complete and closed in that order. Last, it loads a banner
 * that attaches a single ad view.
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
class UnityAdsAdapterTest {

    @Test
    fun unityInterstitialAndBannerLoadAndShow() {
        val manager = startManager("com.test.unity", """
            {"providers": [{"net": "Unity", "label": "", "lvl": 0, "settings":
              "{\"appId\": \"unity-game\", \"banner_Id\": \"Banner_Android\", \"inter_Id\": \"Interstitial_Android\"}"}],
             "bEcpm": [1.0], "iEcpm": [1.0], "rEcpm": [-1.0],
             "inter_delay": 0, "consentFlow": 0, "userIP": "127.0.0.1"}""")
        // Started with the game id from the settings.
        assertEquals("unity-game", (AdapterRegistry.getAdapter("Unity") as UnityAdsAdapter).appID)

        manager.loadInterstitial()
        waitUntil { manager.isInterstitialReady }
        val callback = RecordingCallback()
        manager.showInterstitial(newActivity(), callback)
        // Waiting for the last event, closed, makes sure the whole sequence is recorded before it
        // is compared.
        waitUntil { "closed" in callback.events }
        assertEquals(listOf("shown:Unity", "complete", "closed"), callback.events)

        val banner = loadBanner(newActivity(), manager)
        assertEquals(1, banner.childCount)
    }
}
