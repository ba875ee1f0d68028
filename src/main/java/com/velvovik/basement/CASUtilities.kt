/*
 * Static helpers that load a class by name without throwing and tell whether this is the app's
 * main process. Two more wrap JSONStringer writing in matching begin and end calls for objects and
 * arrays.
 */
package com.velvovik.basement

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import logging.Logger
import logging.buildMessage
import org.json.JSONException
import org.json.JSONStringer

object CASUtilities {

    /**
     * @return Java class or `null` if not found.
     */
    @JvmStatic
    fun findClass(name: String): Class<*>? {
        return try {
            Class.forName(name)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * @return Current process as main process by default.
     */
    @JvmStatic
    fun isMainProcess(application: Application): Boolean {
        return try {
            val pid = android.os.Process.myPid()
            val manager = application.getSystemService(Context.ACTIVITY_SERVICE)
                    as ActivityManager
            // Finds this process by pid and compares its name with the package name; any other
            // name gives false.
            for (info in manager.runningAppProcesses) {
                if (info.pid == pid) {
                    return info.processName == application.packageName
                }
            }
            // If no entry matches, or the lookup throws, the process counts as the main one.
            true
        } catch (th: Throwable) {
            Logger.logError(th, buildMessage("Check main process error:", ": "), "CAS.AI", th)
            true
        }
    }

    @Throws(JSONException::class)
    inline fun JSONStringer.scope(body: JSONStringer.() -> Unit): JSONStringer {
        // The body writes keys and values between the calls, and returning endObject's result lets
        // calls chain.
        `object`()
        body()
        return endObject()
    }

    @Throws(JSONException::class)
    inline fun JSONStringer.arrayScope(body: JSONStringer.() -> Unit): JSONStringer {
        array()
        body()
        return endArray()
    }
}
