/*
 * Turns the application's activity lifecycle callbacks into SDK events. Destroy and resume are
 * relayed to the ActivityObserver list. A real trip to the background is detected by a delayed job
 * armed on every pause, which a following resume cancels. Only when that job actually runs does
 * the next resume notify the return-ad trigger, and every resume then flushes pending actions
 * through AdsCore.
 */
package session

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.velvovik.basement.CASEvent
import com.velvovik.basement.CASHandler
import com.velvovik.basement.CASJob
import lorveno.FullscreenPresenter

internal class ActivityTracker : Application.ActivityLifecycleCallbacks {

    /**
     * A linked list walked from root through next. Each dispatch saves next before calling an
     * observer, so an observer that unregisters itself does not cut the walk short. A throwing
     * observer is logged and the rest are still called.
     */
    val listeners = CASEvent<ActivityObserver>()

    private var wasPaused = false

    val isAppPaused: Boolean
        get() = wasPaused

    private var pauseJob: CASJob? = null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        FullscreenPresenter.handleLauncherRestart(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (listeners.root == null) return
        CASHandler.post {
            var observer = listeners.root
            while (observer != null) {
                val next = observer.next
                try {
                    observer.value.onDestroyed(activity)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
                observer = next
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Example: a pause at t=0 followed by a resume at t=1.5 s cancels the job, so there is no
        // return ad and no delay. A resume after 2 s finds wasPaused true.
        pauseJob = CASHandler.post(2000L) {
            wasPaused = true
            if (AdsCore.isDebugMode) Log.d("CAS.AI", "Activity Paused")
            AdsCore.returnAdTrigger?.delayNextAd()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        pauseJob?.cancel()
        pauseJob = null
        CASHandler.post {
            var observer = listeners.root
            while (observer != null) {
                val next = observer.next
                try {
                    observer.value.onResumed(activity)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
                observer = next
            }
            // wasPaused is reset before notifying, so one background trip produces at most one
            // onAppResumed call.
            if (wasPaused) {
                wasPaused = false
                if (AdsCore.isDebugMode) Log.d("CAS.AI", "Activity Resumed")
                AdsCore.returnAdTrigger?.onAppResumed(activity)
            }
            AdsCore.flushPendingActions()
        }
    }

}
