/*
 * Android helpers that load an image URI into an ImageView on the main thread and read this app's
 * application, package and activity info, choosing the flags API by SDK level. They also hash a
 * string to lowercase hex MD5.
 */
package ads.integration

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.ImageView
import com.velvovik.basement.CASHandler
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import session.AdsCore

/**
 * Returns the view at once so calls can be chained, while the load itself is queued to
 * CASHandler.main.
 */
fun ImageView.loadImageFrom(uri: Uri): ImageView {
    CASHandler.main {
        loadIntoView(uri, this)
    }
    return this
}

/**
 * Uses the image loader returned by AdsCore.getPicasso to fetch the URI into the view.
 */
private fun loadIntoView(uri: Uri, imageView: ImageView) {
    val picasso = AdsCore.getPicasso()
    picasso.load(uri).into(imageView)
}

@Suppress("DEPRECATION")
@Throws(PackageManager.NameNotFoundException::class)
fun Context.getApplicationInfoCompat(): ApplicationInfo {
    // API 33 takes typed flag objects, and older levels take the plain int flags, so each helper
    // branches on the SDK level the same way.
    return if (Build.VERSION.SDK_INT >= 33) {
        packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
    } else {
        packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
    }
}

@Throws(PackageManager.NameNotFoundException::class)
fun Context.getPackageInfoCompat(flags: Int): PackageInfo {
    return if (Build.VERSION.SDK_INT >= 33) {
        packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        packageManager.getPackageInfo(packageName, flags)
    }
}

fun Activity.getActivityInfoCompat(flags: Int): ActivityInfo {
    return if (Build.VERSION.SDK_INT >= 33) {
        packageManager.getActivityInfo(componentName, PackageManager.ComponentInfoFlags.of(flags.toLong()))
    } else {
        packageManager.getActivityInfo(componentName, flags)
    }
}

/**
 * Hashes the string's UTF-8 bytes followed by bs, or the string alone when bs is null. The result
 * is always 32 characters, two per digest byte.
 */
@Throws(NoSuchAlgorithmException::class)
fun String.md5Hex(bs: ByteArray?): String {
    val bytesOfMessage = toByteArray()
    val data = if (bs != null) {
        bytesOfMessage + bs
    } else bytesOfMessage
    val md = MessageDigest.getInstance("MD5")
    val digest = md.digest(data)
    val hexChars = "0123456789abcdef".toCharArray()
    val result = StringBuilder(digest.size * 2)
    for (octet in digest) {
        // Example: byte 0xFF is -1 as an Int, shr 4 keeps it -1, and masking with 0xF gives 15, so
        // both digits are 'f'.
        result.append(hexChars[octet.toInt() shr 4 and 0xF])
        result.append(hexChars[octet.toInt() and 0xF])
    }
    return result.toString()
}
