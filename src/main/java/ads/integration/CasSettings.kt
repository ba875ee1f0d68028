/*
 * Reads the mediation settings for one manager, using its managerKey as a suffix on file and
 * resource names. The class holds the Gson-mapped fields. Its companion tries a JSON file in the
 * cache directory, then a bundled raw resource, then a default instance, so callers always get a
 * non-null object. Each reader catches its own failures, logs them under "CAS.AI" and returns
 * null, which moves load on to the next source.
 */
package ads.integration

import ads.mediation.NetworkInfo
import android.content.Context
import android.content.res.Resources
import android.util.Log
import com.velvovik.sdk.MediationManager
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import java.io.File
import session.getPrefs
import session.isExpired

/**
 * Gson builds this through its no-argument constructor, so any key missing from the JSON keeps the
 * initializer shown here.
 */
class CasSettings {
    @SerializedName("privacy")
    var privacy: String? = null
    @SerializedName("privacyPref")
    var privacyPref: Int = 0
    @SerializedName("admob_app_id")
    var adMobAppId: String? = null
    @SerializedName("admob_app_open_ad")
    var adMobAppOpenAd: String? = null
    @SerializedName("applovin_app_id")
    var applovinAppId: String? = null

    @SerializedName("waterfallName")
    var waterfallName: String? = null
    @SerializedName("sdkVersion")
    var sdkVersion: Int = 0
    @SerializedName("userIP")
    var userIp: String? = null
    @SerializedName("Location")
    var location: String? = null
    @SerializedName("userCountry")
    var userCountry: String? = null

    @SerializedName("appName")
    var appName: String? = null
    /**
     * Transient keeps this flag out of JSON; only the loaders set it. Despite its name, true marks
     * current settings (a cache younger than 10 hours, a fetch or demo data): they are applied as
     * they are and the ad managers build their networks from them; false ones are fetched again.
     */
    @Transient
    var outdated: Boolean = false

    /**
     * A file without these keys yields zero-length arrays here rather than null.
     */
    @SerializedName("bEcpm")
    var bidEcpm = FloatArray(0)
    @SerializedName("iEcpm")
    var interEcpm = FloatArray(0)
    @SerializedName("rEcpm")
    var rewardEcpm = FloatArray(0)

    /**
     * Entries are nullable, so a null element in the JSON array is kept in place.
     */
    @SerializedName("providers")
    internal var providers: Array<NetworkInfo?> = emptyArray<NetworkInfo?>()

    @SerializedName("consentFlow")
    var consentFlow: Int = 1
    @SerializedName("allow_endless")
    var allowEndless: Int = -1
    @SerializedName("banner_refresh")
    var bannerRefresh: Int = -1
    @SerializedName("inter_delay")
    var interDelay: Int = -1
    @SerializedName("collectAnalytics")
    var collectAnalytics: Int = 4
    @SerializedName("cancelNetLvl")
    var cancelNetLvl: Int = 1
    @SerializedName("revenueCommission")
    var revenueCommission: Int = -1

    companion object SettingsLoader {
        /**
         * A readable cache wins even when its timestamp has expired, because loadFromCache then
         * returns it flagged rather than null. Only an absent, unreadable or null-parsing cache
         * falls through. For example, key "4o" tries cacheDir/CAStata4o, then raw/cas_settings4o.
         */
        @JvmStatic
        fun load(context: Context, manager: MediationManager): CasSettings {
            val key = manager.managerKey
            return loadFromCache(context, key)
                ?: loadRawResource(context, key)
                ?: CasSettings()
        }

        @JvmStatic
        fun loadRawResource(context: Context, prefSuffix: String): CasSettings? {
            return try {
                val resID = findRawResourceId(context, prefSuffix)
                if (resID == 0) throw Resources.NotFoundException()

                val stream = context.getResources().openRawResource(resID)
                // Closing the reader also closes the resource stream. An empty resource parses to
                // null and is logged as a missing one.
                val rsl = stream.reader().use {
                    try {
                        Gson().fromJson<CasSettings>(it, CasSettings::class.java)
                    } catch (t: JsonParseException) {
                        // Rethrowing the cause lets the outer catch log the underlying exception's
                        // class. With no cause, the Gson exception itself is rethrown.
                        throw t.cause ?: t
                    }
                } ?: throw Resources.NotFoundException()

                // Bundled data is never taken as current. Its waterfall, IP, country and privacy
                // values are cleared, and collectAnalytics is forced back to 4, whatever the file
                // held.
                rsl.outdated = false
                rsl.waterfallName = null
                rsl.userIp = null
                rsl.userCountry = null
                rsl.privacy = null
                rsl.collectAnalytics = 4
                rsl
            } catch (e: Resources.NotFoundException) {
                Log.w("CAS.AI", "Settings res/raw/cas_settings$prefSuffix.json not found!")
                null
            } catch (t: Throwable) {
                Log.e("CAS.AI", "Failed to read res/raw/cas_settings$prefSuffix.json: " + t.javaClass.name, t)
                null
            }
        }

        /**
         * A name with no raw resource yields 0, as does any exception, and loadRawResource reports
         * both as a missing file.
         */
        @JvmStatic
        fun findRawResourceId(context: Context, prefSuffix: String): Int {
            return try {
                context.getResources().getIdentifier(
                    "cas_settings" + prefSuffix,
                    "raw",
                    context.packageName
                )
            } catch (t: Throwable) {
                Log.e("CAS.AI", "Get raw resources: " + t.javaClass.name, t)
                0
            }
        }

        /**
         * A missing file returns null without logging. A read or parse failure is logged as an
         * error and also returns null.
         */
        @JvmStatic
        fun loadFromCache(context: Context, prefSuffix: String): CasSettings? {
            return try {
                val cacheFile = File(context.getCacheDir(), "CAStata$prefSuffix")
                if (cacheFile.exists()) {
                    val rsl = cacheFile.inputStream().reader().use {
                        try {
                            Gson().fromJson<CasSettings>(it, CasSettings::class.java)
                        } catch (t: JsonParseException) {
                            throw t.cause ?: t
                        }
                    }
                    // Stays null when the file parses to null, and load() then falls back. The
                    // preference key ends with the suffix, so "4o" checks "adsremotelasttime4o".
                    rsl?.outdated = !context.getPrefs().isExpired(
                        "adsremotelasttime" + prefSuffix,
                        10L
                    )
                    rsl
                } else {
                    null
                }
            } catch (t: Throwable) {
                Log.e("CAS.AI", "Read data from cache: " + t.javaClass.name, t)
                null
            }
        }
    }
}
