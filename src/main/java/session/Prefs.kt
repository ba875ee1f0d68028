/*
 * Stores the set of ad formats and banner sizes an app has used, as bit masks in a private
 * preferences file, and clears those and related keys when the app version changes. The save
 * functions call checkPrefsVersion on an open editor. On the first call in a process it compares a
 * stored version with the current one; after that it always reports the stored data as current.
 * isExpired treats a string key as a creation time in epoch milliseconds.
 */
package session

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import logging.logError

import com.velvovik.sdk.AdSize

/**
 * Get preferences used by CAS inside application
 */
fun Context.getPrefs() = getSharedPreferences(
    "com.cleversolutions.ads.file", Context.MODE_PRIVATE
)

/**
 * Builds the mask from a kind bit (0x08 adaptive, 0x20 inline with a close size, 0x30 inline
 * without) plus a bit for the closest standard size. For example, adaptive with closest BANNER
 * gives 0x09. After a version reset the mask replaces the stored one; otherwise it is ORed into
 * it, and nothing is written when no new bit appears.
 */
fun SharedPreferences.saveBannerSize(size: AdSize) {
    try {
        val closeSize = size.findClosestSize()
        var savePrefSize =
            when {
                size.isAdaptive -> 0x08
                size.isInline -> if (closeSize == null) 0x30 else 0x20
                else -> 0x00
            }
        savePrefSize =
            when (closeSize) {
                AdSize.BANNER -> savePrefSize or 0x01
                AdSize.LEADERBOARD -> savePrefSize or 0x02
                AdSize.MEDIUM_RECTANGLE -> savePrefSize or 0x04
                else -> savePrefSize
            }

        with(edit()) {
            if (!checkPrefsVersion(this@saveBannerSize)) {
                putInt("using_banner_size", savePrefSize)
            } else {
                val previously = getInt("using_banner_size", 0x00)
                if (previously == (previously or savePrefSize)) {
                    return@with
                }
                putInt("using_banner_size", previously or savePrefSize)
            }

            apply()
        }
    } catch (e: Throwable) {
        logError("Save banner size", e)
    }
}

/**
 * Save formats used by app
 *
 * @return All formats used so far, including [adTypeFlags]
 */
fun SharedPreferences.saveUsedFormats(adTypeFlags: Int): Int {
    // Ors the flags into the stored mask. For example, stored 0b011 with flags 0b100 saves and
    // returns 0b111. When no new bit appears it returns the stored mask without writing. After a
    // version reset it saves the flags alone and returns them.
    try {
        with(edit()) {
            if (!checkPrefsVersion(this@saveUsedFormats)) {
                putInt("using_ad_formats", adTypeFlags)
            } else {
                val previously = getInt("using_ad_formats", 0x00)
                if (previously == (previously or adTypeFlags)) {
                    return@saveUsedFormats previously
                }
                val newValue = previously or adTypeFlags
                putInt("using_ad_formats", newValue)

                apply()
                return newValue
            }

            apply()
        }
    } catch (e: Throwable) {
        logError("Save used formats", e)
    }
    return adTypeFlags
}

/**
 * Validate prefs for correct app version
 * @return `true` when settings saved with current version
 */
fun SharedPreferences.Editor.checkPrefsVersion(prefs: SharedPreferences): Boolean {
    // Only the first call before AdsCore is marked ready can return false; every later call
    // returns true at once. Removals and the new version go into the caller's editor, so they only
    // persist when the caller applies it.
    if (AdsCore.isReady) return true

    AdsCore.markReady()

    AdsCore.deviceInfo.resolveAppVersion()

    // From API 28 the high and low 32-bit halves of the long code are added, so 0x1_0000_0005
    // gives 1 + 5 = 6.
    val appVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ((AdsCore.deviceInfo.appVersionCode shr 32).toInt()
                + AdsCore.deviceInfo.appVersionCode.toInt())
    } else AdsCore.deviceInfo.appVersionCode.toInt()

    val detected = prefs.getInt("prefs_version", -1)

    // Keys are cleared only when a positive stored version differs from the current one. A missing
    // version (-1) just records the current one.
    if (detected > 0) {
        if (detected == appVersion) return true

        remove("using_banner_size")
        remove("using_ad_formats")
        remove("pref_collect_analytics")

        remove("pref_load_mode")
        remove("pref_inter_interval")
        remove("pref_banner_refresh")
        remove("pref_allow_inter_for_rew")
    }

    putInt("prefs_version", appVersion)

    return false
}

fun SharedPreferences.isExpired(key: String, expireHours: Long): Boolean {
    val holder = getString(key, null)
    if (holder.isNullOrEmpty()) return true
    val dateCreate = try {
        holder.toLong()
    } catch (e: Throwable) {
        return true
    }
    // The key holds a creation time in epoch milliseconds. With expireHours = 2, the key expires
    // once now passes creation + 7,200,000. A missing, empty or non-numeric value counts as
    // expired.
    return dateCreate + expireHours * 3_600_000 < System.currentTimeMillis()
}
