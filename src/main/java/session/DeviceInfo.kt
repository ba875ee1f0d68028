/*
 * Collects app and device attributes for an ad session and caches each one in a field that outside
 * code can read but only this class sets, except appSetId. applyRemoteData is the main entry
 * point. It first copies the server's IP, country and app name. It then fills in local values:
 * version, label, user agent, hashed Android ID, operator, cleartext policy, device type and
 * advertising ID. The App Set ID and the public IP lookup finish asynchronously and write their
 * fields from callbacks, so those fields can still be null right after applyRemoteData returns.
 */
package session

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.WebSettings

import ads.integration.CasSettings
import ads.integration.getPackageInfo
import ads.integration.sha256
import com.velvovik.basement.CASHandler
import com.velvovik.basement.CASUtilities
import com.google.android.gms.appset.AppSet
import logging.logError

import java.net.URL
import java.net.URLEncoder
import java.util.Locale

class DeviceInfo {

    var appName: String? = null
        private set
    var appVersionName: String? = null
        private set
    var appVersionCode = 0L
        private set
    var userAgent: String? = null
        private set
    var ipv4: String? = null
        private set
    var ipv6: String? = null
        private set
    var countryIso3: String? = null
        private set
    var advertisingId: String? = null
        private set
    /**
     * Set to 1 when the platform reports that ad tracking is limited, or when COPPA applies, and 0
     * otherwise.
     */
    var limitAdTracking = 0
        private set
    var androidId: String? = null
        private set
    /**
     * Written from the App Set success listener, which may run on another thread after
     * applyRemoteData has returned.
     */
    var appSetId: String? = null

    // 1 until resolved, then 5 for large screens and 4 for others
    var deviceType = 1
        private set
    var operatorName: String? = null
        private set
    /**
     * Set to 1 when cleartext HTTP is permitted and 0 otherwise; recomputed on every
     * applyRemoteData call.
     */
    var cleartextPermitted = 0
        private set

    /**
     * Embeds androidId as it is currently cached, so the text shows null until getAndroidId has
     * succeeded.
     */
    val testDeviceHint: String
        get() {
            return "To get test ads on this device, set \n" +
                    "CAS.settings.testDeviceIDs = setOf(\"${androidId}\")"

        }

    /**
     * Hashes the secure Android ID with sha256 and uppercases the result with a fixed locale. A
     * null result is not kept as an answer, because the elvis operator runs the lookup again on
     * the next call.
     */
    fun getAndroidId(context: Context) = androidId ?: run {
        try {
            @SuppressLint("HardwareIds")
            val deviceId = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            )
            deviceId.sha256().uppercase(Locale.ENGLISH)
        } catch (e: Throwable) {
            logError("Get Android Id", e)
            null
        }.also {
            androidId = it
        }
    }

    /**
     * Tries three sources in order: the WebView default agent, the http.agent system property, and
     * finally a fixed string built from the release, model and build id. The last step can't be
     * null, so the first call always caches a value and later calls return it unchanged.
     */
    fun getUserAgent(context: Context) = userAgent ?: run {
        (try {
            @SuppressLint("WebViewApiAvailability")
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Throwable) {
            logError("Get user agent", e)
            null
        } ?: System.getProperty("http.agent")
        ?: ("Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}" +
                " Build/${Build.ID}) AppleWebKit/537.36 (KHTML, like Gecko)" +
                " Chrome/110.0.5481.153 Mobile Safari/537.36")).also {
            userAgent = it
        }
    }

    /**
     * Returns true only when the screen layout size is XLARGE and the density is one of the four
     * listed buckets. Any other density on an XLARGE screen, or any exception, gives false, which
     * makes deviceType 4.
     */
    private fun isLargeScreen(context: Context): Boolean {
        try {
            val metrics = context.resources.displayMetrics
            if ((context.resources.configuration.screenLayout and
                    Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE
            ) {
                return metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM ||
                        metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ||
                        metrics.densityDpi == DisplayMetrics.DENSITY_TV ||
                        metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH
            }
        } catch (e: Throwable) {
            logError("Get Display metrics", e)
        }

        return false
    }

    fun applyRemoteData(context: Context, remoteData: CasSettings, managerId: String) {
        // An address containing a colon is taken as IPv6, and any other address as IPv4. A stored
        // address of the other family is kept.
        remoteData.userIp?.let {
            if (it.contains(':'))
                ipv6 = it
            else
                ipv4 = it
        }


        // A two-letter location is converted through Locale, so "US" becomes "USA". If the
        // conversion throws, countryIso3 becomes null. An empty location leaves the earlier value
        // in place.
        if (remoteData.userCountry != null) {
            countryIso3 = remoteData.userCountry
        } else {
            remoteData.location?.let {
                if (it.isNotEmpty()) {
                    countryIso3 = try {
                        Locale("en", it).isO3Country
                    } catch (e: Throwable) {
                        logError("Convert Country ISO code 2 to 3", e)
                        null
                    }
                }
            }
        }

        remoteData.appName?.let {
            appName = it
        }

        // Each of these fill-ins skips values that are already known, so a server app name set
        // just above takes precedence over the package label.
        resolveAppVersion()
        resolveAppName(context, null)
        requestAppSetId(context)
        getUserAgent(context)
        getAndroidId(context)

        // Resolved only once per instance and only for GSM phones. The name is URL-encoded, so a
        // space becomes "+".
        operatorName = operatorName ?: try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).let {
                if (it.phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                    URLEncoder.encode(it.networkOperatorName, "UTF-8")
                } else null
            }
        } catch (e: Throwable) {
            logError("Get operator name", e)
            null
        }

        // Before API 23 cleartext is always permitted. If the policy lookup throws, cleartext
        // counts as permitted.
        cleartextPermitted = try {
            if (Build.VERSION.SDK_INT < 23 ||
                NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted
            ) 1 else 0
        } catch (e: Throwable) {
            1
        }

        deviceType = if (isLargeScreen(context)) 5 else 4


        // Sources are tried only while no ID is known: device settings on matching TV or
        // manufacturer hardware, otherwise nothing when COPPA applies, otherwise two SDK clients
        // by reflection, and finally the secure settings keys.
        if (advertisingId == null) {
            if ("amazon".equals(Build.MANUFACTURER, true)
                || context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
            ) {
                try {
                    val contentResolver = context.contentResolver
                    advertisingId = Settings.Secure.getString(
                        contentResolver, "advertising_id"
                    )
                    limitAdTracking = Settings.Secure.getInt(
                        contentResolver, "limit_ad_tracking"
                    )
                } catch (e: Throwable) {
                    Log.w("CAS.AI", "Advertising ID is not available for this device")
                }
            }
            else if (AdsCore.settingsStore.coppa == 1) {
                limitAdTracking = 1
                advertisingId = null
            }
            else if (!loadAdvertisingId(context, "com.google.android.gms")) {
                if (!loadAdvertisingId(context, "com.huawei.hms")) {
                    try {
                        val contentResolver = context.contentResolver
                        advertisingId = Settings.Secure.getString(
                            contentResolver, "advertising_id"
                        )
                        limitAdTracking = Settings.Secure.getInt(
                            contentResolver, "limit_ad_tracking"
                        )
                    } catch (e: Throwable) {
                        Log.w("CAS.AI", "Advertising ID is not available for this device")
                    }
                }
            }
        }

        // Runs only when the server supplied no address of either family.
        if (ipv4 == null && ipv6 == null) {
            startPublicIpLookup()
        }
    }

    /**
     * Does nothing once appName is set. A label resource is read through an English configuration,
     * so the name doesn't depend on the user's locale. With no resource, the non-localized label
     * is used. A passed info replaces the context's own application info.
     */
    fun resolveAppName(context: Context, info: ApplicationInfo?) {
        if (appName != null) return
        appName = try {
            val appInfo = info ?: context.applicationInfo
            val labelRes = appInfo.labelRes
            if (labelRes == 0) {
                appInfo.nonLocalizedLabel?.toString()
            } else {
                val configuration = Configuration(context.resources.configuration)
                configuration.setLocale(Locale.ENGLISH)
                val localizedContext = context.createConfigurationContext(configuration)
                localizedContext.getString(labelRes)
            }
        } catch (t: Throwable) {
            logError("Get app name", t)
            null
        }
    }

    /**
     * Does nothing once appVersionName is set, so a package with a null versionName is queried
     * again on each call. From API 28 the full 64-bit version code is kept; earlier versions widen
     * the int code.
     */
    fun resolveAppVersion() {
        if (appVersionName != null) return
        try {
            val info = AdsCore.getContextService().context.applicationContext.getPackageInfo()
            appVersionName = info.versionName
            appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else info.versionCode.toLong()
        } catch (e: Throwable) {
            logError("Get App version", e)
        }
    }

    /**
     * The request is asynchronous and only a success is handled, so a failed task leaves appSetId
     * unchanged.
     */
    private fun requestAppSetId(context: Context) {
        try {
            AppSet.getClient(context).appSetIdInfo.addOnSuccessListener {
                appSetId = it?.id
            }
        } catch (e: Throwable) {
            logError("Get AppSetID failed", e)
        }
    }

    private fun startPublicIpLookup() {
        try {
            CASHandler.postIO {
                try {
                    val response = URL("https://icanhazip.com/").readText().trim()
                    when {
                        response.contains(':') -> {
                            ipv6 = response
                        }

                        response.matches("^([0-9]+?\\.){3}([0-9]+)$".toRegex()) -> {
                            ipv4 = response
                        }

                        else -> {
                            Log.w("CAS.AI", "Invalid ip: '$response'")
                        }
                    }
                } catch (e: Throwable) {
                    logError("Call public API to find global IP", e)
                }
            }
        } catch (e: Throwable) {
            logError("Call public API to find global IP", e)
        }
    }

    /**
     * Reflectively calls the static getAdvertisingIdInfo(Context) on
     * "<packageName>.ads.identifier.AdvertisingIdClient" and reads the limit flag and the ID.
     * Reflection errors are swallowed, and limitAdTracking may already be set by then. Returns
     * true only when an ID ended up stored.
     */
    private fun loadAdvertisingId(context: Context, packageName: String): Boolean {
        CASUtilities.findClass("$packageName.ads.identifier.AdvertisingIdClient")
            ?.let { clientClass ->
                try {
                    val info = clientClass.getMethod("getAdvertisingIdInfo", Context::class.java)
                        .invoke(null, context)!!
                    val clazz = info.javaClass
                    limitAdTracking = if (
                        clazz.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean
                    ) 1 else 0
                    advertisingId = clazz.getMethod("getId").invoke(info) as String?
                } catch (ignored: Throwable) {
                }

                if (advertisingId != null) return true
            }
        return false
    }

}
