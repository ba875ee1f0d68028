/*
 * Runs Runnables on a looper's thread, either at once or as delayed messages, and returns a
 * cancellable job for delays of 50 ms or more. postJob stores the job in the message's obj and the
 * delay in arg1. dispatchMessage clears obj and passes arg1 to runJob, which reschedules active
 * repetitive jobs with that same delay. The cleared obj is how MessageJob knows its message has
 * been delivered.
 */
package ads.integration

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import com.velvovik.basement.CASJob
import com.velvovik.basement.CASRepetitiveJob
import logging.buildMessage

class CallHandler(looper: Looper) : Handler(looper) {

    /**
     * This replaces Handler's dispatch, so handleMessage is never called and messages without a
     * callback are dropped.
     */
    override fun dispatchMessage(msg: Message) {
        // Clearing obj first makes MessageJob.isActive report false from the moment delivery
        // starts.
        msg.obj = null
        val callback = msg.callback
        if (callback != null) {
            runJob(msg.arg1, callback)
        }
    }

    fun runJob(delay: Int, action: Runnable) {
        action.run()
        // Repetitive jobs with a real delay schedule themselves again while active
        if (delay > 5 && action is CASRepetitiveJob && action.isActive()) {
            postJob(delay, action)
        }
    }

    fun postJob(delay: Int, action: Runnable): CASJob? {
        // Short delays are run or posted at once and are not tracked as a job
        if (delay < 50) {
            // A zero or negative delay on this handler's own thread runs synchronously. Delays
            // from 1 to 49 are posted with no delay at all.
            if (delay < 1 && looper == Looper.myLooper()) {
                runJob(0, action)
            } else {
                post(action)
            }
            return null
        }
        // obtain sets this handler as the message target, and MessageJob reads that target as its
        // initial thread.
        val message = Message.obtain(this, action)
        val job = if (action is CASJob) {
            action.setThread(this)
            action
        } else MessageJob(message)
        message.obj = job
        message.arg1 = delay
        try {
            // Example: a delay of 1000 at uptime 5000 queues the message for uptime 6000.
            if (sendMessageAtTime(message, SystemClock.uptimeMillis() + delay)) {
                return job
            }
            Log.e("CAS.AI", "CallHandler send job failed. See warnings for information.")
        } catch (e: IllegalStateException) {
            Log.e("CAS.AI", buildMessage("CallHandler send job failed", ": ").append(e.javaClass.name).toString(), e)
        }
        return null
    }

    // Cancellable job for a delayed message that wraps a plain Runnable
    private class MessageJob(private val message: Message) : CASJob {
        private var thread: Handler? = message.target

        /**
         * The job is the message's obj token, so removeCallbacksAndMessages drops only its own
         * pending message. Zeroing arg1 leaves runJob no delay to repeat with.
         */
        override fun cancel() {
            if (isActive()) {
                message.arg1 = 0
                thread?.removeCallbacksAndMessages(this)
                thread = null
            }
        }

        override fun getThread() = thread

        /**
         * This stays true until cancel clears the thread or delivery clears obj.
         */
        override fun isActive(): Boolean {
            return thread != null && message.obj == this
        }

        override fun run() {
            if (isActive()) {
                thread?.dispatchMessage(message)
            }
        }

        override fun setThread(handler: Handler?) {
            thread = handler
        }
    }
}
