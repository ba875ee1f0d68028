/*
 * Serves the SDK's ContextService by tracking which activity is current, holding activities
 * through weak references so they can still be collected. The list is kept in resume order with
 * the newest last. onResumed moves an activity to the end and caches it in currentRef, and
 * onDestroyed drops it along with cleared and finishing entries. activityOrNull reads the cache
 * first and falls back to scanning the list. Both updates are skipped while a fullscreen ad is
 * showing, and list changes are synchronized on activityRefs.
 */
package session

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import lorveno.FullscreenPresenter
import com.velvovik.sdk.mediation.ContextService
import java.lang.ref.WeakReference

internal class CurrentActivityProvider(
    private val app: Application?,
    activity: Activity?
) : ContextService, ActivityObserver {

    private val activityRefs = ArrayList<WeakReference<Activity>>()
    private var currentRef: WeakReference<Activity>? = null

    init {
        if (activity != null) {
            activityRefs.add(WeakReference(activity))
        }
    }

    /**
     * Throws ActivityNotFoundException rather than returning null.
     */
    override val activity: Activity get() {
        return activityOrNull ?: throw ActivityNotFoundException()
    }

    override val activityOrNull: Activity? get() {
        currentRef?.get()?.takeIf { !it.isFinishing }?.let {
            return it
        }
        // Scans from the newest entry, removing cleared or finishing ones as it goes, and returns
        // the first live one.
        synchronized(activityRefs) {
            val size = activityRefs.size
            var index = size
            while (index-- > 0) {
                val ref = activityRefs[index]
                val activity = ref.get()
                if (activity == null || activity.isFinishing) {
                    activityRefs.removeAt(index)
                } else {
                    return activity
                }
            }
        }
        // Reached only when no live, non-finishing entry is left, so this may return a finishing
        // activity or null.
        return currentRef?.get()
    }

    override val application: Application get() {
        return app ?: throw ActivityNotFoundException()
    }

    override val context: Context get() {
        return application
    }

    override val contextOrNull: Context? get() {
        return app
    }

    override fun onDestroyed(activity: Activity) {
        if (FullscreenPresenter.isShowing()) return
        synchronized(activityRefs) {
            val size = activityRefs.size
            var j = 0
            // In-place compaction: kept refs slide down to index j, then the tail from j on is
            // removed. Example: [A, B, C] with B destroyed becomes [A, C], and currentRef points
            // to C.
            for (i in 0..<size) {
                val ref = activityRefs[i]
                val act = ref.get()
                if (act == null || act == activity || act.isFinishing) {
                    continue
                }
                if (j != i) {
                    activityRefs[j] = ref
                }
                j++
            }

            if (j < activityRefs.size && j <= activityRefs.lastIndex) {
                for (i in activityRefs.lastIndex downTo j) {
                    activityRefs.removeAt(i)
                }
            }
            currentRef = activityRefs.lastOrNull()
        }
    }

    override fun onResumed(activity: Activity) {
        if (FullscreenPresenter.isShowing()) return
        // Resuming the activity that is already cached leaves the list untouched.
        if (currentRef?.get() == activity) return
        synchronized(activityRefs) {
            val size = activityRefs.size
            var j = 0
            for (i in 0..<size) {
                // Removes existing entries for this activity, then writes it into the freed slot
                // at the end, or appends it when nothing was removed. Example: resuming A in [A,
                // B, C] compacts to [B, C, C] and then becomes [B, C, A].
                if (activityRefs[i].get() == activity) {
                    continue
                }
                if (j != i) {
                    activityRefs[j] = activityRefs[i]
                }
                j++
            }
            val tracker = WeakReference(activity)
            if (j == activityRefs.size) {
                activityRefs += tracker
            } else {
                activityRefs[j] = tracker
            }
            currentRef = tracker
        }

        if (AdsCore.isDebugMode) Log.d("CAS.AI", "Activity changed")
    }
}
