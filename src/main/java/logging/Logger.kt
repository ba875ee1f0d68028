/*
 * Sends SDK log output through android.util.Log, assembling each line in a StringBuilder. The
 * top-level logError builds "step: " with buildMessage, and Logger.logError appends the
 * throwable's class name and logs its stack trace too.
 */
package logging

import android.util.Log

/**
 * The SDK's one logger. Messages are started with [buildMessage] and end with the failure's
 * class name where a throwable is given.
 */
object Logger {

    /** Logs [message] with the class name of [t] appended, at error level, with [cause]'s trace. */
    @JvmStatic
    fun logError(t: Throwable, message: StringBuilder, tag: String, cause: Throwable?) {
        // Appends into the caller's builder, changing it in place. For example, step "Open url"
        // with an IOException logs "Open url: java.io.IOException".
        Log.e(tag, message.append(t.javaClass.name).toString(), cause)
    }

    /** Logs "[prefix][separator][message]" at [level] under [tag]. */
    @JvmStatic
    fun print(prefix: String, separator: Char, message: String, level: Int, tag: String) {
        // buildMessage gets no separator here, so the char is the only thing placed between prefix
        // and message.
        Log.println(level, tag, buildMessage(prefix).append(separator).append(message).toString())
    }
}

/** Starts a log message with [text] followed by [separator]. */
fun buildMessage(text: String, separator: String = ""): StringBuilder =
    StringBuilder(text).append(separator)

/** Logs a failed step of the SDK under the "CAS.AI" tag. */
fun logError(step: String, t: Throwable) = Logger.logError(t, buildMessage(step, ": "), "CAS.AI", t)
