/*
 * Builds the manager by hand instead of through startManager, because it must be initialized with
 * an activity rather than the application. The test checks that the settings' app id reached the
 * adapter and shows a rewarded ad in that same activity. It then loads a banner in a fresh
 * activity.
 */
package com.velvovik.adapters

import com.velvovik.sdk.CAS
import configserver.RemoteConfigServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import session.AdapterRegistry

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["configserver"])
class KidozAdapterTest {

    @Test
    fun kidozRewardedAndBannerLoadAndShow() {
        // Kidoz builds its ads with the current activity, so the manager starts with it.
        val activity = newActivity()
        val server = RemoteConfigServer.start("""
            {"providers": [{"net": "Kidoz", "label": "", "lvl": 0, "settings": "{\"appId\": \"kidoz-app\"}"}],
             "bEcpm": [1.0], "iEcpm": [-1.0], "rEcpm": [1.0],
             "inter_delay": 0, "consentFlow": 0, "userIP": "127.0.0.1"}""")
        var ready = false
        val manager = CAS.buildManager().withManagerId("com.test.kidoz")
            .withCompletionListener { ready = true }.initialize(activity)
        waitUntil { ready }
        // Stopped only after initialization has completed, since the settings are fetched during
        // it.
        server.stop()
        // Started with the app id from the settings.
        assertEquals("kidoz-app", (AdapterRegistry.getAdapter("Kidoz") as KidozAdapter).appID)

        manager.loadRewardedAd()
        waitUntil { manager.isRewardedAdReady }
        val callback = RecordingCallback()
        // The rewarded ad is shown in the activity the manager was initialized with.
        manager.showRewardedAd(activity, callback)
        waitUntil { "closed" in callback.events }
        assertEquals(listOf("shown:Kidoz", "complete", "closed"), callback.events)

        // The banner goes into a new activity, not the one the manager was started with.
        val banner = loadBanner(newActivity(), manager)
        assertEquals(1, banner.childCount)
    }
}
