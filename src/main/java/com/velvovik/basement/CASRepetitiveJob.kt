/*
 * A job whose run calls invoke only while it is active, and marks itself inactive once invoke
 * returns false. Cancel works only once: it clears the flag and drops this job's messages from the
 * handler given to setThread, which also makes the job active again.
 */
package com.velvovik.basement

import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean

abstract class CASRepetitiveJob : (() -> Boolean), CASJob {

    private val running = AtomicBoolean(true)

    private var thread: Handler? = null

    final override fun getThread() = thread

    final override fun setThread(handler: Handler?) {
        thread = handler
        running.set(true)
    }

    final override fun isActive() = running.get()

    final override fun cancel() {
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
