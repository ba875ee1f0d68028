package com.velvovik.basement

import android.os.Handler

/**
 * The thread is the Handler whose queue holds the job, so cancel can remove it from there.
 */
interface CASJob : Runnable {

    /**
     * Check for pending job
     */
    fun isActive(): Boolean

    /**
     * Cancel the pending job in queue
     */
    fun cancel()

    /**
     * Get and set the thread in which to run the job.
     */
    fun getThread(): Handler?

    fun setThread(handler: Handler?)
}
