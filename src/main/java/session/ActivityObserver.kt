/*
 * Callbacks that ActivityTracker relays to its registered observers when an activity is destroyed
 * or resumed.
 */
package session

import android.app.Activity

internal interface ActivityObserver {
    fun onDestroyed(activity: Activity)
    fun onResumed(activity: Activity)
}
