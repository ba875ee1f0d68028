/*
 * Creates threads through the default factory and only renames them, numbering them CASHandler-1,
 * CASHandler-2 and so on. The shared atomic counter keeps the numbers unique across callers.
 */
package ads.integration

import java.util.concurrent.Executors
import logging.buildMessage
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class CasThreadFactory : ThreadFactory {
    private val delegate = Executors.defaultThreadFactory()
    private val threadCounter = AtomicInteger(0)

    override fun newThread(r: Runnable): Thread {
        val thread = delegate.newThread(r)
        thread.name = buildMessage("CASHandler-").append(threadCounter.incrementAndGet()).toString()
        return thread
    }
}
