/*
 * Decides whether to show an interstitial when the app comes back to the foreground. It checks, in
 * this order, a one-shot skip, the weakly held manager, a showing fullscreen ad, a delay window
 * and the time since the last fullscreen ad.
 */
package session

import android.app.Activity
import android.util.Log
import ads.integration.WeakReferenceDelegate
import lorveno.FullscreenPresenter
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.sdk.AdCallback
import java.lang.ref.WeakReference

internal class ReturnAdTrigger(
    manager: MediationManagerImpl,
    private val callback: AdCallback?
) {
    /**
     * Held weakly. Once it is collected, onAppResumed clears AdsCore.returnAdTrigger.
     */
    val manager: MediationManagerImpl? by WeakReferenceDelegate(manager)

    private var skipUntil = 0L
    private var skipNext = false

    fun delayNextAd() {
        // Called from the delayed pause job. With the 2 s pause delay, an app paused at t=0 gets
        // no return ad before t=12 s.
        skipUntil = System.currentTimeMillis() + 10_000L
    }

    fun skipNextReturnAd() {
        skipNext = true
        if (AdsCore.isDebugMode) {
            Log.d("CAS.AI", "The next 'Return to App' ad will be skipped")
        }
    }

    fun onAppResumed(activity: Activity) {
        // The one-shot skip is consumed before any other check, so it is used up even on a resume
        // that would have been suppressed anyway.
        if (skipNext) {
            skipNext = false
            return
        }

        val manager = this.manager
        if (manager == null) {
            AdsCore.returnAdTrigger = null
            return
        }

        if (FullscreenPresenter.isShowing()) {
            return
        }

        val time = System.currentTimeMillis()

        if (time < skipUntil) {
            return
        }

        // Skip when the last fullscreen ad was shown less than a minute ago.
        if (time < FullscreenPresenter.lastShownTime.get() + 60_000L) {
            return
        }

        if (AdsCore.isDebugMode) Log.d("CAS.AI", "Trigger Interstitial Ad by 'Return to App'")
        manager.showInterstitial(activity, callback)
    }
}
