package com.velvovik.basement

import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean

/**
 * invoke() returning false marks the job inactive; returning true keeps it active.
 */
abstract class CASRepetitiveJob : (() -> Boolean), CASJob {

    private val running = AtomicBoolean(true)

    final override var thread: Handler? = null
        set(value) {
            field = value
            // Assigning a thread reactivates a job that was cancelled.
            running.set(true)
        }

    final override val isActive: Boolean
        get() = running.get()

    final override fun cancel() {
        // getAndSet makes the queue removal happen once, even if cancel is called twice or from
        // two threads.
        if (running.getAndSet(false)) {
            thread?.removeCallbacksAndMessages(this)
        }
    }

    override fun run() {
        if (running.get() && !invoke()) {
            running.set(false)
        }
    }
}
