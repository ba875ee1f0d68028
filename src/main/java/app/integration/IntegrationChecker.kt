/*
 * Builds an integration report for the ad mediation setup, shown through IntegrationStepView rows.
 * Construction loads the remote settings and then walks the AdNetwork values. Each installed
 * adapter becomes a row with version, SDK and config steps, followed by a passed/total summary and
 * rows for adapters whose class resolved but gave no instance. The config step reads the settings
 * loaded first, so that load must come before the walk. The public methods build single steps on
 * demand: project config from cached preferences, two permission rows, and a latest-release check
 * that fetches on an IO thread and applies its result on the main thread.
 */
package app.integration

import android.Manifest
import android.content.Context
import android.util.Log
import ads.integration.CasSettings
import ads.integration.hasPermission
import ads.integration.isVersionLower
import ads.integration.managerKey
import ads.mediation.NetworkAdapterResult
import logging.Logger
import com.velvovik.basement.CASHandler
import com.velvovik.internal.integration.IntegrationStepView
import com.velvovik.sdk.AdNetwork
import com.velvovik.sdk.CAS
import com.velvovik.sdk.MediationManager
import com.velvovik.sdk.mediation.MediationAdapter
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import session.AdapterRegistry
import session.AdsCore
import session.getPrefs

/**
 * All adapter checks run once during construction; a fresh report needs a new instance.
 */
internal class IntegrationChecker(
    private val context: Context,
    private val manager: MediationManager
) {
    /**
     * Inspected adapters come first, in AdNetwork order, and missing adapters are appended after
     * them; the list is only filled during construction.
     */
    val steps: ArrayList<IPAdaptersItem>
    /**
     * Holds "passed/total" over the inspected rows only, because missing rows are appended after
     * it is computed.
     */
    var summary: IntegrationStep
        private set

    /**
     * Null when no settings were loaded; evaluateAdapter and needsSetup both branch on this.
     */
    private var adsData: CasSettings? = null
    /**
     * Set from the settings' location at the end of checkAdapters and stays null when no settings
     * loaded.
     */
    var configVersion: String? = null
        private set

    init {
        steps = ArrayList()
        summary = IntegrationStep()

        // Must run before checkAdapters, whose config step reads adsData.
        adsData = CasSettings.load(context, manager)
        checkAdapters()
    }

    private fun checkAdapters() {
        val missing = ArrayList<String>()
        var failed = 0

        AdapterRegistry.load()

        val requiredVersions = AdNetwork.requiredAdapterVersions()
        for (network in AdNetwork.values()) {
            // Networks with no adapter class name are skipped, and so are results with an empty
            // name; neither shows up as a row or in the summary.
            val className = NetworkAdapterResult.FACTORY.toAdapterClassName(network) ?: continue
            val adapterResult = NetworkAdapterResult.FACTORY.create(className)
            if (adapterResult.isNameEmpty) continue

            val adapter = adapterResult.adapterInstance
            // Held back and listed after the summary, so it never counts toward the totals.
            if (adapter == null) {
                missing += className
                continue
            }

            // An adapter that fails while being inspected is reported as failed, with its error
            try {
                val adapterVer = adapter.getAdapterVersion()
                // A row starts with version DONE, SDK LOADING (the default mark) and config NONE,
                // and the checks below overwrite these.
                val stepVersion = IntegrationStep(adapterVer, mark = IntegrationState.DONE)
                val stepSdk = IntegrationStep()
                val stepConfig = IntegrationStep(mark = IntegrationState.NONE)
                val item = IPAdaptersItem(className, stepVersion, stepSdk, stepConfig)

                // A network absent from the version table, or an empty adapter version, skips this
                // comparison. A version mismatch by itself leaves failed unchanged; only the
                // class-missing, integration-error and SDK checks raise it.
                val minVer = requiredVersions[network]
                // Versions are compared part by part as numbers.
                if (adapterVer.isNotEmpty() && minVer != null && isVersionLower(adapterVer, minVer)) {
                    stepVersion.state = adapterVer
                    stepVersion.mark = IntegrationState.ERROR
                    stepVersion.message = "The Adapter is not supported by the current CAS version. Please use version \n$minVer of the adapter."
                }

                // A result whose class is missing stops here: it counts as failed, and its
                // config step stays NONE.
                if (adapterResult.isClassMissing) {
                    stepSdk.state = "not integrated"
                    stepSdk.mark = IntegrationState.ERROR
                    failed++
                    steps += item
                    continue
                }

                val adapterNet = adapter.net
                // Besides returning the config step, evaluateAdapter applies each matching
                // provider's settings to the adapter and may fill in its appID.
                val config = evaluateAdapter(adapterNet, adapter)
                stepConfig.state = config.state
                stepConfig.message = config.message
                stepConfig.mark = config.mark

                var hasError = false
                // An integration error from the adapter replaces whatever evaluateAdapter
                // produced, clearing the state text.
                adapter.getIntegrationError(context)?.let {
                    stepConfig.state = ""
                    stepConfig.message = it
                    stepConfig.mark = IntegrationState.ERROR
                    hasError = true
                }

                // Example: SDK 10.2 against a required 10.3 compares lower, so the step shows 10.2
                // with ERROR; an empty required version always gives DONE.
                val sdkVer = adapter.getVersionAndVerify()
                val minSdkVer = adapter.getRequiredVersion()
                if (minSdkVer.isNotEmpty() && isVersionLower(sdkVer, minSdkVer)) {
                    stepSdk.state = sdkVer
                    stepSdk.mark = IntegrationState.ERROR
                    stepSdk.message = "Minimum ad network sdk version required: \n$minSdkVer"
                    hasError = true
                } else {
                    stepSdk.state = sdkVer
                    stepSdk.mark = IntegrationState.DONE
                }
                // A row counts as failed once, even when both the config and the SDK checks report
                // errors.
                if (hasError) failed++

                steps += item
            } catch (e: Throwable) {
                // Any throwable from the adapter calls discards the partly built item and adds a
                // row whose version step carries the error text.
                failed++
                steps += IPAdaptersItem(
                    className,
                    IntegrationStep("", e.toString(), IntegrationState.ERROR),
                    IntegrationStep(mark = IntegrationState.NONE),
                    IntegrationStep(mark = IntegrationState.NONE)
                )
            }
        }

        when {
            // Examples: with no inspected rows and 3 missing it reads 0/3 with ERROR; 4 rows with
            // no failures reads 4/4 with DONE; 5 rows with 2 failed reads 3/5 with WARNING.
            steps.isEmpty() -> {
                summary.state = "0/" + missing.size
                summary.mark = IntegrationState.ERROR
            }
            failed == 0 -> {
                summary.state = "${steps.size}/${steps.size}"
                summary.mark = IntegrationState.DONE
            }
            else -> {
                summary.state = "${steps.size - failed}/${steps.size}"
                summary.mark = IntegrationState.WARNING
            }
        }

        // Missing adapters get a WARNING row, and the SDK and config steps stay NONE.
        for (name in missing) {
            val item = IPAdaptersItem(
                name,
                IntegrationStep("not integrated", mark = IntegrationState.WARNING),
                IntegrationStep(mark = IntegrationState.NONE),
                IntegrationStep(mark = IntegrationState.NONE)
            )
            steps += item
        }

        configVersion = adsData?.location
    }

    val managerId: String?
        get() = manager.managerID

    /**
     * True only while no settings were loaded and the network state still reports pending.
     */
    fun needsSetup(): Boolean = adsData == null && AdsCore.networkState.isPending()

    /**
     * The key starts as the manager's own and is replaced by the suffix of any adsremotelasttime
     * preference that names a different key. If there are several, the last one iterated wins. No
     * cached settings for that key gives ERROR, otherwise DONE.
     */
    fun checkProjectConfig(): IntegrationStep {
        val currentKey = manager.managerKey
        var key = currentKey
        for (pref in context.getPrefs().all.keys) {
            if (pref.startsWith("adsremotelasttime")) {
                // 17 is the length of the adsremotelasttime prefix, so only the key after it
                // remains.
                val prefKey = pref.substring(17)
                if (currentKey != prefKey) {
                    key = prefKey
                }
            }
        }

        if (CasSettings.loadFromCache(context, key) == null) {
            return IntegrationStep(
                state = "",
                message = "The project configuration is not complete. See the Project Setup wiki page for details.",
                mark = IntegrationState.ERROR
            )
        }
        return IntegrationStep(mark = IntegrationState.DONE)
    }

    fun locationPermissionStep(): IntegrationStepView {
        val permission = Manifest.permission.ACCESS_COARSE_LOCATION
        val description = if (permission == Manifest.permission.ACCESS_COARSE_LOCATION) {
            "The permission allows better ad targeting"
        } else ""
        return permissionStep(permission, description)
    }

    fun adIdPermissionStep(): IntegrationStepView {
        val permission = "com.google.android.gms.permission.AD_ID"
        val description = "The permission allows to use the Advertiser ID in ad requests"
        return permissionStep(permission, description)
    }

    /**
     * A null result from hasPermission means the check itself failed and gives ERROR; true gives
     * DONE and false gives WARNING. The row label is the text after the last dot, e.g. AD_ID.
     */
    private fun permissionStep(permission: String, description: String): IntegrationStepView {
        val required = hasPermission(context, permission)
        val step = when (required) {
            null -> IntegrationStep("", "Failed to check permission", IntegrationState.ERROR)
            true -> IntegrationStep("Included", description, IntegrationState.DONE)
            else -> IntegrationStep("Not found", description, IntegrationState.WARNING)
        }
        val name = permission.substringAfterLast('.')
        return IntegrationStepView(context).setStep(name, step)
    }

    /**
     * Checks each loaded provider whose net matches, latching whether any has a positive bidding,
     * interstitial or rewarded eCPM at its index; an array shorter than the index counts as zero.
     * INVALID_CONFIG wins when a match exists and verification reports an error. Next comes
     * NO_CONFIG when nothing matches, then PAUSED when matches exist without a positive eCPM, and
     * CONFIG otherwise. Example: a match at index 2 with interEcpm[2] = 1.5 gives CONFIG.
     */
    private fun evaluateAdapter(net: String, adapter: MediationAdapter): IntegrationStep {
        val adData = adsData
        if (adData != null) {
            var anyBidding = false
            var anyInterstitial = false
            var anyRewarded = false
            var anyConfigured = false

            for ((index, settings) in adData.providers.withIndex()) {
                if (settings?.net != net) continue
                anyConfigured = true

                if (!anyBidding) {
                    anyBidding = index < adData.bidEcpm.size && adData.bidEcpm[index] > 0.0
                }
                if (!anyInterstitial) {
                    anyInterstitial = index < adData.interEcpm.size && adData.interEcpm[index] > 0.0
                }
                if (!anyRewarded) {
                    anyRewarded = index < adData.rewardEcpm.size && adData.rewardEcpm[index] > 0.0
                }

                // Fall back to the app id from the remote settings when the adapter has none
                if (adapter.appID.isEmpty()) {
                    val appId = when (adapter.net) {
                        "AdMob" -> adData.adMobAppId
                        "AppLovin", "MAX" -> adData.applovinAppId
                        else -> null
                    }
                    if (appId != null) {
                        adapter.appID = appId
                    }
                }

                // A failure here is logged only in debug mode and doesn't change the returned
                // step.
                try {
                    adapter.prepareSettings(settings)
                } catch (e: Throwable) {
                    if (AdsCore.isDebugMode) {
                        Logger.print(settings.identifier, ' ', "Apply settings failed: $e", Log.DEBUG, "CAS.AI")
                    }
                }
            }

            if (anyConfigured) {
                val verifyError = adapter.getVerifyError(false)
                if (verifyError.isNotEmpty()) {
                    return IntegrationStep("invalid", verifyError, IntegrationState.INVALID_CONFIG)
                }
            }

            if (!anyBidding && !anyInterstitial && !anyRewarded) {
                return if (!anyConfigured) {
                    IntegrationStep("in progress", mark = IntegrationState.NO_CONFIG)
                } else {
                    IntegrationStep("paused", mark = IntegrationState.PAUSED)
                }
            }
            return IntegrationStep(mark = IntegrationState.CONFIG)
        }

        // Without loaded settings the step is NONE when online and LOADING when offline.
        return if (CASHandler.isNetworkConnected()) {
            IntegrationStep(mark = IntegrationState.NONE)
        } else {
            IntegrationStep(mark = IntegrationState.LOADING)
        }
    }

    /**
     * Returns at once; the request runs on the IO handler and the view is updated later.
     */
    fun requestVersionCheck(step: IntegrationStepView) {
        CASHandler.postIO {
            requireVersion(step)
        }
    }

    private fun requireVersion(step: IntegrationStepView) {
        // Starts with the current SDK version as state and the default LOADING mark, which it
        // keeps if the response has no tag.
        val stepVersion = IntegrationStep(CAS.SDKVersion)

        var connection: HttpURLConnection? = null
        try {
            connection = URL("https://releases.example/repos/sample-org/mobile-sdk/releases/latest").openConnection() as HttpURLConnection
            // Connect and read each time out after 15 seconds; any failure turns into a WARNING.
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000

            val json = connection.inputStream.use { inputStream ->
                InputStreamReader(inputStream, Charsets.UTF_8).readText()
            }

            // Take the release tag out of the JSON response
            val key = "tag_name\":\""
            val startIndex = json.indexOf(key)
            if (startIndex > 0) {
                val endIndex = json.indexOf("\"", startIndex + key.length + 1)
                // Example: for "tag_name":"4.2.0" the substring runs from just after the key to
                // the next quote, giving 4.2.0.
                val newVersion = json.substring(startIndex + key.length, endIndex)
                if (isVersionLower(CAS.SDKVersion, newVersion)) {
                    stepVersion.state = "${CAS.SDKVersion} < $newVersion"
                    stepVersion.message = "CAS version is out of date and you are missing out on a lot of revenue opportunities!"
                    stepVersion.mark = IntegrationState.WARNING
                } else {
                    stepVersion.mark = IntegrationState.DONE
                }
            }
        } catch (e: Throwable) {
            stepVersion.message = "Failed to check the latest version."
            stepVersion.mark = IntegrationState.WARNING
        } finally {
            // Done in finally so the view gets a result on success or failure, and posted to the
            // main thread because this runs on IO.
            CASHandler.main {
                step.applyState(stepVersion)
            }
            connection?.disconnect()
        }
    }
}
