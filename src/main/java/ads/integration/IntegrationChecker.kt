/*
 * Writes a one-pass report on SDK setup to the log. It covers the core version, a test-device
 * hint, whether settings resources exist for the current and the remembered managers, and, for
 * each ad network, whether its adapter and SDK are present and meet the required versions. Nothing
 * is returned, and passes go out as info, missing parts as warnings and version mismatches as
 * errors, all under one tag. It is a Runnable, so it can be posted to a thread.
 */
package ads.integration

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.sdk.AdNetwork
import com.velvovik.sdk.CAS
import ads.mediation.NetworkAdapterResult
import session.AdapterRegistry
import session.AdsCore
import logging.buildMessage
import session.getPrefs

class IntegrationChecker(private val activity: Activity) : Runnable {
    private val logTag = "CASIntegrationHelper"

    /**
     * An error is logged only when CasSettings.loadRawResource returns null for that manager id.
     */
    private fun checkSettingsFile(context: Context, managerID: String) {
        val settings = CasSettings.loadRawResource(context, managerID)
        if (settings == null) {
            Log.e(
                logTag, "Settings 'res/raw/cas_settings$managerID.json' not found!" +
                        "\nRead WIKI page for details: https://github.com/velvovik/CAS-Android/wiki/Link-the-project"
            )
        }
    }

    override fun run() {
        Log.i(logTag, "--- Verifying Integration ---")
        Log.i(logTag, buildMessage("Core version: ").append(CAS.SDKVersion).toString())

        // The hint is logged only when an Android ID can be read.
        if (AdsCore.deviceInfo.getAndroidId(activity) != null) {
            Log.i(logTag, AdsCore.deviceInfo.testDeviceHint)
        }

        // This is null when there is no manager, so the prefs loop below then checks every
        // remembered id.
        val activeManagerID = CAS.manager?.let {
            val managerID = it.managerKey
            checkSettingsFile(activity, managerID)
            managerID
        }
        // Also check settings of managers remembered from earlier sessions
        activity.getPrefs().all.keys.forEach { key ->
            if (key.startsWith("adsremotelasttime")) {
                // Example: the key "adsremotelasttimedemo" gives the manager id "demo".
                val managerID = key.substring("adsremotelasttime".length)
                if (activeManagerID != managerID) {
                    checkSettingsFile(activity, managerID)
                }
            }
        }

        // This runs once, before any adapter below is created.
        AdapterRegistry.refreshActive()

        Log.i(logTag, "--- Mediation integration ---")
        val adapterRequiredVersions = AdNetwork.requiredAdapterVersions()
        for (network in AdNetwork.values()) {

            // Networks with no adapter class name are skipped without a log line.
            val adapterClassName = NetworkAdapterResult.FACTORY.toAdapterClassName(network) ?: continue
            try {
                val adapter = NetworkAdapterResult.FACTORY.create(adapterClassName)
                // The checks run in order: an empty name is skipped silently, then a missing
                // instance, then a missing SDK. Only adapters that pass all three get version
                // checks.
                if (adapter.isNameEmpty) continue
                if (adapter.adapterInstance == null) {
                    Log.w(logTag, ">> [ $adapterClassName ] - Adapter MISSING")
                    continue
                }
                if (adapter.isClassMissing) {
                    Log.w(logTag, ">> [ $adapterClassName ] - SDK MISSING")
                    continue
                }

                // An integration error is only logged, and the version checks still run.
                adapter.adapterInstance.getIntegrationError(activity)?.let {
                    Log.w(logTag, ">> [ $adapterClassName ]: $it")
                }
                val sdkVersion = adapter.adapterInstance.getVersionAndVerify()
                val recommendedVersion = adapter.adapterInstance.getRequiredVersion()
                // Versions are compared part by part as numbers. An empty recommended version is
                // always reported as verified.
                if (recommendedVersion.isNotEmpty() && isVersionLower(sdkVersion, recommendedVersion)) {
                    Log.e(
                        logTag, ">> [ $adapterClassName ]: $sdkVersion - NOT VERIFIED" +
                                "\nThe SDK may not work correctly with the current CAS version." +
                                "\nRecommended version: $recommendedVersion"
                    )
                } else {
                    Log.i(logTag, ">> [ $adapterClassName ]: $sdkVersion - VERIFIED")
                }

                // The adapter version is checked only for networks listed in
                // requiredAdapterVersions. An empty adapter version is logged as verified.
                val recommendedAdapterVersion = adapterRequiredVersions[network]
                if (recommendedAdapterVersion != null) {
                    val adapterVersion = adapter.adapterInstance.getAdapterVersion()
                    if (adapterVersion.isNotEmpty() && isVersionLower(adapterVersion, recommendedAdapterVersion)) {
                        Log.e(
                            logTag, "== [ $adapterClassName Adapter ]: $adapterVersion - NOT VERIFIED" +
                                    "\nThe Adapter is not supported by the current CAS version." +
                                    "\nPlease use version $recommendedAdapterVersion of the adapter."
                        )
                    } else {
                        Log.i(logTag, "== [ $adapterClassName Adapter ]: $adapterVersion - VERIFIED")
                    }
                }
            } catch (_: Throwable) {
                // Any failure, including one thrown by the adapter's own methods, ends that
                // network's checks with one warning, and the loop moves on.
                Log.w(logTag, ">> [ $adapterClassName ] - NOT VERIFIED")
            }
        }
    }
}
