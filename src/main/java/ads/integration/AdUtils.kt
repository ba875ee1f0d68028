/*
 * Helpers shared by the ad integration: turning status and error codes into text and back, picking
 * a load timeout from the loading mode, comparing dotted version strings, reading requested
 * permissions, detaching views, and running a chain of queued callbacks. The file-level JvmName
 * annotation compiles these top-level functions into one JVM class named ErrorUtils, which is how
 * Java callers reach them. Most functions are pure lookups. runPendingEvents and removeFromParent
 * log failures instead of throwing, so one bad item does not stop the caller. The wrappers at the
 * end pass their work to renderNativeAd, loadImageFrom and the compat package lookups.
 */
@file:JvmName("ErrorUtils")

package ads.integration

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.velvovik.basement.CASEvent
import com.velvovik.sdk.AdError
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.LoadingManagerMode
import com.velvovik.sdk.MediationManager
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import java.security.NoSuchAlgorithmException

/**
 * The chain is taken and the event cleared before anything runs. Each item runs once, and an
 * exception is logged without stopping the rest. next is read before run() is called.
 */
internal fun runPendingEvents(event: CASEvent<Runnable>) {
    var item = event.root
    event.clear()
    while (item != null) {
        val next = item.next
        try {
            item.value.run()
        } catch (t: Throwable) {
            // Throwable is caught, so an Error from one callback is logged the same way as an
            // Exception and the remaining callbacks still run.
            Log.e("CAS", "From event", t)
        }
        item = next
    }
}

@Throws(NoSuchAlgorithmException::class)
internal fun hashString(input: String): String {
    // Delegates to the md5Hex extension with a null second argument. The checked exception is
    // declared so that Java callers must handle it.
    return input.md5Hex(null)
}

/**
 * Codes outside 1..8 give an empty string.
 */
internal fun statusName(value: Int): String {
    return when (value) {
        1 -> "Pending"
        2 -> "Loading"
        3 -> "Error"
        4 -> "Timeout"
        5 -> "Init failed"
        6 -> "Not supported"
        7 -> "Ignored"
        8 -> "Skipped"
        else -> ""
    }
}

/**
 * Reverse lookup of errorMessage. Any unlisted text, including "Internal error", gives 0.
 */
internal fun errorCodeOf(message: String): Int {
    // Each branch rebuilds its text with errorMessage, so the two functions stay in step:
    // errorCodeOf(errorMessage(CODE_NO_FILL)) gives CODE_NO_FILL. The match is exact and
    // case-sensitive, so "no fill" gives 0.
    return when (message) {
        errorMessage(AdError.CODE_NO_FILL) -> AdError.CODE_NO_FILL
        errorMessage(AdError.CODE_NOT_READY) -> AdError.CODE_NOT_READY
        errorMessage(AdError.CODE_INTERVAL_NOT_YET_PASSED) -> AdError.CODE_INTERVAL_NOT_YET_PASSED
        errorMessage(AdError.CODE_NO_CONNECTION) -> AdError.CODE_NO_CONNECTION
        errorMessage(AdError.CODE_CONFIGURATION_ERROR) -> AdError.CODE_CONFIGURATION_ERROR
        errorMessage(AdError.CODE_MANAGER_IS_DISABLED) -> AdError.CODE_MANAGER_IS_DISABLED
        errorMessage(AdError.CODE_REACHED_CAP) -> AdError.CODE_REACHED_CAP
        errorMessage(AdError.CODE_ALREADY_DISPLAYED) -> AdError.CODE_ALREADY_DISPLAYED
        errorMessage(AdError.CODE_APP_IS_PAUSED) -> AdError.CODE_APP_IS_PAUSED
        errorMessage(AdError.CODE_NOT_ENOUGH_SPACE) -> AdError.CODE_NOT_ENOUGH_SPACE
        else -> 0
    }
}

@Suppress("DEPRECATION")
internal fun loadTimeout(settings: com.velvovik.sdk.AdsSettings): Long {
    // Faster modes wait less: FastestRequests gives 20000 and HighestPerformance gives 120000. Any
    // other mode, including one not listed, falls through to 50000. The suppression is needed
    // because deprecated members are referenced here.
    return when (settings.loadingMode) {
        LoadingManagerMode.FastestRequests -> 20000L
        LoadingManagerMode.FastRequests -> 35000L
        LoadingManagerMode.HighPerformance -> 70000L
        LoadingManagerMode.HighestPerformance -> 120000L
        else -> 50000L
    }
}

/**
 * Suffix for the settings resource and cache names: the ID length plus its lowercased last
 * character, so "DemO" gives "4o". An empty ID gives "".
 */
internal val MediationManager.managerKey: String
    get() {
        return if (managerID.isEmpty()) {
            ""
        } else {
            managerID.length.toString() + managerID.last().lowercaseChar()
        }
    }

/**
 * Every unlisted code, including unknown ones, gives "Internal error", and errorCodeOf maps that
 * text back to 0.
 */
internal fun errorMessage(code: Int): String {
    return when (code) {
        AdError.CODE_NO_FILL -> "No Fill"
        AdError.CODE_NOT_READY -> "Ad are not ready."
        AdError.CODE_INTERVAL_NOT_YET_PASSED -> "The interval between impressions Ad has not yet passed."
        AdError.CODE_NO_CONNECTION -> "No internet connection detected"
        AdError.CODE_CONFIGURATION_ERROR -> "Invalid configuration"
        AdError.CODE_MANAGER_IS_DISABLED -> "Manager is disabled"
        AdError.CODE_REACHED_CAP -> "Reached cap for user"
        AdError.CODE_NOT_ENOUGH_SPACE -> "Not enough space to display ads"
        AdError.CODE_ALREADY_DISPLAYED -> "Ad already displayed"
        AdError.CODE_APP_IS_PAUSED -> "Application is paused"
        else -> "Internal error"
    }
}

/**
 * True when [version] is below [required], part by part as numbers, so "9.10.0" is above "9.3.0".
 * A missing part counts as 0 and only the leading digits of a part count, so "3.2.0-rc3" is 3.2.0.
 */
internal fun isVersionLower(version: String, required: String): Boolean {
    val have = version.split('.')
    val need = required.split('.')
    for (i in 0 until maxOf(have.size, need.size)) {
        // A part with no leading digit, such as "beta", reads as 0 because takeWhile leaves an
        // empty string and toIntOrNull gives null. A part too large for Int also reads as 0.
        val a = have.getOrElse(i) { "" }.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        val b = need.getOrElse(i) { "" }.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        if (a != b) return a < b
    }
    // Reached only when no part differed, so equal versions such as "1.0" and "1.0.0" give false.
    return false
}

/**
 * Null means the package info could not be read, or no permissions were listed. That is different
 * from false, which means the permission was not requested.
 */
internal fun hasPermission(context: Context, permission: String): Boolean? {
    return try {
        // The GET_PERMISSIONS flag is what makes requestedPermissions filled in. Without it the
        // list stays null and this function would return null.
        val info = context.getPackageInfoCompat(PackageManager.GET_PERMISSIONS)
        info.requestedPermissions?.contains(permission)
    } catch (t: PackageManager.NameNotFoundException) {
        Log.e("CAS.AI", "Find $permission: " + t.javaClass.name, t)
        null
    }
}

/**
 * Does nothing when the parent is not a ViewGroup. Failures are logged, not thrown.
 */
internal fun View.removeFromParent() {
    try {
        val group = parent as? ViewGroup ?: return
        group.removeView(this)
    } catch (t: Throwable) {
        Log.e("CAS.AI", "Remove View from parent failed: " + t.javaClass.name, t)
    }
}

/**
 * Passing 0 asks for the basic activity info with no extra fields.
 */
internal fun Activity.getActivityInfo(): ActivityInfo {
    return getActivityInfoCompat(0)
}

@Throws(PackageManager.NameNotFoundException::class)
internal fun Context.getPackageInfo(): PackageInfo {
    // Passing 0 asks for the basic package info. NameNotFoundException is declared so that Java
    // callers must handle it.
    return getPackageInfoCompat(0)
}

internal fun CASNativeView.bindNativeAd(
    ad: NativeAdContent,
    size: AdSize
) {
    // Lets callers render on the view itself; all of the layout work happens in renderNativeAd.
    return renderNativeAd(this, ad, size)
}

internal fun ImageView.loadImage(uri: Uri): ImageView = loadImageFrom(uri)
