/*
 * Tracks connectivity and holds actions that must wait for a network. runWhenReady keeps an action
 * only while offline, and onConnected posts all kept actions to the handler's thread in one batch.
 * The stub always reports itself connected, so it never keeps actions. The manager reads the
 * system connectivity service and calls onConnected whenever a default network becomes available.
 */
package session

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import ads.integration.runPendingEvents
import com.velvovik.basement.CASEvent

/**
 * Connectivity as the SDK sees it. Actions given to runWhenReady while offline wait here and are
 * posted to the handler when a network comes back.
 */
abstract class NetworkState(val handler: Handler?) {

    private val waiting = CASEvent<Runnable>()

    abstract val isConnected: Boolean

    /** True while actions wait for a connection. */
    fun isPending(): Boolean = !waiting.isEmpty()

    /** Keeps the action until a connection exists; true when it was kept. */
    fun runWhenReady(action: Runnable): Boolean {
        // False tells the caller to run the action itself, because a network is up.
        if (isConnected) return false
        waiting.add(action)
        return true
    }

    protected fun onConnected() {
        // The queued actions run on the handler's thread, not on the thread that reports the
        // network. With a null handler, nothing here runs them.
        handler?.post { runPendingEvents(waiting) }
    }
}

/** Used until a context is known: always connected. */
class NetworkStateStub(handler: Handler?) : NetworkState(handler) {
    override val isConnected: Boolean
        get() = true
}

class NetworkStateManager(context: Context, handler: Handler) : NetworkState(handler) {

    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    init {
        // Registered once, in the constructor. registerDefaultNetworkCallback needs API 24 and the
        // network-state permission.
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onConnected()
        })
    }

    @Suppress("DEPRECATION")
    override val isConnected: Boolean
        get() = manager.activeNetworkInfo?.isConnected == true
}
