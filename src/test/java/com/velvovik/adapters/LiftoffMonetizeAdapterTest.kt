/*
 * Tests one network in two modes, each with its own manager id. The first settings give banner and
 * interstitial placements: an interstitial is shown with its three events, and a banner is loaded
 * and measured. The second marks the banner placement as native and expects the banner's child to
 * be a CASNativeView rather than a plain ad view.
 */
package com.velvovik.adapters

import com.velvovik.sdk.nativead.CASNativeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import session.AdapterRegistry

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["configserver"])
class LiftoffMonetizeAdapterTest {

    @Test
    fun vungleInterstitialAndBannerLoadAndShow() {
        val manager = startManager("com.test.vungle", """
            {"providers": [{"net": "Vungle", "label": "", "lvl": 0, "settings":
              "{\"appId\": \"vungle-app\", \"banner_Id\": \"BANNER\", \"inter_Id\": \"INTER\"}"}],
             "bEcpm": [1.0], "iEcpm": [1.0], "rEcpm": [-1.0], "consentFlow": 0, "userIP": "127.0.0.1", "inter_delay": 0}""")
        assertTrue(AdapterRegistry.getAdapter("Vungle") is LiftoffMonetizeAdapter)

        manager.loadInterstitial()
        waitUntil { manager.isInterstitialReady }
        val callback = RecordingCallback()
        manager.showInterstitial(newActivity(), callback)
        waitUntil { "closed" in callback.events }
        assertEquals(listOf("shown:Vungle", "complete", "closed"), callback.events)

        val banner = loadBanner(newActivity(), manager)
        assertEquals(1, banner.childCount)
        // The banner view has the 50 dp height of its BANNER size.
        banner.measure(0, 0)
        // Expects 50 dp in pixels, e.g. 150 px at density 3.0, with a half-pixel tolerance for
        // rounding.
        assertEquals(50 * banner.resources.displayMetrics.density, banner.measuredHeight.toFloat(), 0.5f)
    }

    @Test
    fun vungleNativeBannerRendersIntoNativeView() {
        val manager = startManager("com.test.vunglenative", """
            {"providers": [{"net": "Vungle", "label": "", "lvl": 0, "settings":
              "{\"appId\": \"vungle-app\", \"banner_Id\": \"NATIVE\", \"isNative\": true}"}],
             "bEcpm": [1.0], "iEcpm": [-1.0], "rEcpm": [-1.0], "consentFlow": 0, "userIP": "127.0.0.1"}""")
        val banner = loadBanner(newActivity(), manager)
        // With isNative set, the single child the banner attaches is a native view.
        assertTrue(banner.getChildAt(0) is CASNativeView)
    }
}
