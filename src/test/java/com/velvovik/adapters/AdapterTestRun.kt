/*
 * Shared helpers for the per-network adapter tests. waitUntil alternates looper idling with real
 * sleeps so both the main thread and the SDK's background thread make progress. startManager
 * initializes a manager against a temporary settings server, and loadBanner puts a banner view
 * into an activity and waits for its ad. RecordingCallback keeps fullscreen events in order, so a
 * test can compare the whole sequence at once.
 */
package com.velvovik.adapters

import android.app.Activity
import android.os.Looper
import com.velvovik.sdk.AdCallback
import com.velvovik.sdk.AdStatusHandler
import com.velvovik.sdk.CAS
import com.velvovik.sdk.CASBannerView
import com.velvovik.sdk.MediationManager
import configserver.RemoteConfigServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (and the clock) with real time for the SDK's background thread. */
fun waitUntil(done: () -> Boolean) {
    // 200 rounds of 50 ms allow about 10 s of both clock time and real time.
    for (i in 0 until 200) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
    // One last check after the loop, so a condition met during the final sleep still passes;
    // otherwise the test fails with "timed out".
    assertTrue("timed out", done())
}

/** A manager initialized with [settings] served by the remote config stand-in. */
fun startManager(id: String, settings: String): MediationManager {
    val server = RemoteConfigServer.start(settings)
    // The server is needed only until the completion listener fires; finally stops it even when
    // the wait fails.
    try {
        var ready = false
        val manager = CAS.buildManager().withManagerId(id)
            .withCompletionListener { ready = true }.initialize(RuntimeEnvironment.getApplication())
        waitUntil { ready }
        return manager
    } finally {
        server.stop()
    }
}

fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Events of a fullscreen show: "shown:<network>", "complete", "closed". */
class RecordingCallback : AdCallback {
    val events = ArrayList<String>()
    override fun onShown(ad: AdStatusHandler) { events += "shown:" + ad.network }
    override fun onComplete() { events += "complete" }
    override fun onClosed() { events += "closed" }
}

/** Loads a banner of [manager] in [activity] and returns it once its ad view is shown in it. */
fun loadBanner(activity: Activity, manager: MediationManager): CASBannerView {
    val banner = CASBannerView(activity, manager)
    activity.setContentView(banner)
    banner.loadNextAd()
    // The readiness flag alone is not enough: the check also waits until the ad view is attached
    // as a child of the banner.
    waitUntil { banner.isAdReady && banner.childCount > 0 }
    return banner
}
