package com.velvovik.basement

import android.os.HandlerThread
import android.os.Looper
import session.AdsCore
import ads.integration.CallHandler
import ads.integration.CasThreadFactory
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object CASHandler {

    private val mainHandler = CallHandler(Looper.getMainLooper())

    /**
     * Four threads with an unbounded queue. Core threads time out after 5 idle seconds, so the
     * pool can shrink to zero threads.
     */
    private val ioExecutor = ThreadPoolExecutor(
        4, 4, 5L,
        TimeUnit.SECONDS, LinkedBlockingQueue(),
        CasThreadFactory()
    ).also { it.allowCoreThreadTimeOut(true) }

    /**
     * One looper thread, started when this object is first used. Everything sent through post and
     * runOrPost runs on it, one at a time and in order.
     */
    private val backgroundHandler = HandlerThread("CASHandler").let {
        it.start()
        CallHandler(it.looper)
    }

    internal val handler: CallHandler
        get() = backgroundHandler

    /**
     * Method to run action immediately on the main thread.
     * If called on the main thread, the action is performed immediately or else
     * posted to the main handler.
     * The maximum time to wait is defined by the timeout parameter.
     * If a timeout occurs, the method throws a TimeoutException.
     * If the executed action throws an error, the method wraps the error
     * in an ExecutionException.
     */
    fun <T> awaitMain(timeout: Long, action: Callable<T>): T {
        val h = mainHandler
        // On the main looper the action runs inline. Posting it and blocking on get() from this
        // thread would deadlock.
        return if (h.looper == Looper.myLooper()) action.call()
        else FutureTask(action).let {
            h.post(it)
            // A timeout of 0 waits without limit. Any other value is in seconds, not milliseconds.
            if (timeout == 0L) it.get()
            else it.get(timeout, TimeUnit.SECONDS)
        }
    }

    /**
     * Check for connectivity to the internet immediately.
     */
    fun isNetworkConnected(): Boolean = AdsCore.networkState.isConnected

    /**
     * Method to run action in the main thread asynchronously.
     * Note: If run for a long time in the main thread, it will affect
     * the display of the user interface.
     */
    fun main(action: Runnable) {
        // Through postJob with no delay, so it runs at once when called on the main thread.
        mainHandler.postJob(0, action)
    }

    /**
     * Method to run action in the general background thread asynchronously.
     */
    fun post(action: Runnable) {
        backgroundHandler.post(action)
    }

    /**
     * Same thread as post, but through postJob with no delay, so it runs at once when called on
     * that thread.
     */
    fun runOrPost(action: Runnable) {
        backgroundHandler.postJob(0, action)
    }

    /**
     * Method to run action in the IO thread asynchronously.
     * The IO thread is a separate thread to handle input and output operations.
     */
    fun postIO(action: Runnable) = ioExecutor.execute(action)

    /**
     * Method to run action in the main thread with delay.
     * @param delayMillis - The delay in milliseconds
     * until the action will be added to message queue.
     * @param action - The action to execute.
     * @return The job of the action.
     */
    fun main(delayMillis: Long, action: Runnable) : CASJob? {
        // delayMillis is narrowed to Int before it reaches postJob.
        return mainHandler.postJob(delayMillis.toInt(), action)
    }

    /**
     * Method to run action in the general background thread with delay.
     * @param delayMillis - The delay in milliseconds until the action will be added to message queue.
     * @param action - The action to execute
     * @return The job of the action
     */
    fun post(delayMillis: Long, action: Runnable) : CASJob? {
        return backgroundHandler.postJob(delayMillis.toInt(), action)
    }

    @Deprecated(
        "Use post thread instead",
        ReplaceWith("post(delayMillis, action)")
    )
    /**
     * Runs on the background looper thread, not on the IO executor.
     */
    fun postIO(delayMillis: Long, action: Runnable) : CASJob? {
        return post(delayMillis, action)
    }
}
