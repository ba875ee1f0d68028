/*
 * Acts both as the Runnable that starts a remote settings fetch and as the OkHttp Callback for
 * that same fetch, so one object carries the request from start to result. run() builds a GET
 * request that carries the manager ID, the package, the enabled format flags and the SDK and
 * framework versions as query parameters, then enqueues it. Except when offline, every path ends
 * in manager.onSettingsUpdated, with parsed settings or with null. The network callbacks post that
 * call through CASHandler, while the missing-address case makes it directly on the calling thread.
 */
package ads.integration

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.velvovik.basement.CASHandler
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.sdk.CAS
import logging.logError
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import session.AdsCore
import java.io.IOException

/**
 * Fetches the manager's settings from the remote config server. Its address is the system
 * property "cas.settings.url" (see README). A failed fetch completes initialization with the
 * settings the manager already has.
 */
internal class RemoteConfigLoader(
    private val context: Context,
    private val manager: MediationManagerImpl,
    private val enabledFlags: Int,
    private val frameworkName: String?,
    private val frameworkVersion: String?
) : Runnable, Callback {

    override fun run() {
        // Offline: listeners hear "No connection" now, and the fetch runs again once a network is back.
        if (AdsCore.networkState.runWhenReady(this)) {
            manager.onConnectionDenied()
            return
        }
        val address = System.getProperty("cas.settings.url")
        if (address.isNullOrEmpty()) {
            Log.w("CAS.AI", "Remote settings address (cas.settings.url) is not set")
            manager.onSettingsUpdated(null)
            return
        }
        // A null framework name or version still adds its parameter, but with no value.
        val url = address.toHttpUrl().newBuilder()
            .addQueryParameter("id", manager.managerID)
            .addQueryParameter("package", context.packageName)
            .addQueryParameter("formats", enabledFlags.toString())
            .addQueryParameter("sdk", CAS.SDKVersion)
            .addQueryParameter("framework", frameworkName)
            .addQueryParameter("frameworkVersion", frameworkVersion)
            .build()
        AdsCore.httpClient.newCall(Request.Builder().url(url).build()).enqueue(this)
    }

    override fun onResponse(call: Call, response: Response) {
        // response.use closes the response on every path. A non-2xx status is turned into an
        // IOException, so it gets the same logging and the same null result as a parse failure.
        val settings = try {
            response.use {
                if (it.isSuccessful) Gson().fromJson(it.body?.string(), CasSettings::class.java)
                else throw IOException("HTTP " + it.code)
            }
        } catch (t: Throwable) {
            logError("Load remote settings", t)
            null
        }
        // Fetched settings are current, so the ad managers build their networks from them.
        settings?.outdated = true
        // Posting moves the result off the OkHttp callback thread and onto CASHandler, as
        // onFailure does too.
        CASHandler.post { manager.onSettingsUpdated(settings) }
    }

    override fun onFailure(call: Call, e: IOException) {
        logError("Load remote settings", e)
        CASHandler.post { manager.onSettingsUpdated(null) }
    }
}
