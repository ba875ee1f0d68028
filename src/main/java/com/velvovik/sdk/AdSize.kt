/*
 * Holds a banner size in dp with a mode flag that marks adaptive or inline sizes, and converts the
 * size to pixels for a given screen. Equality and hashing cover width, height and mode, so an
 * adaptive 320x50 is not equal to BANNER. The companion factories pick a standard size or build an
 * adaptive one from the screen width. findClosestSize maps any size onto the standard ones.
 */
package com.velvovik.sdk

import android.content.Context

/**
 * Banner size in dp. Equal sizes key the same banner queue.
 */
class AdSize internal constructor(
    val width: Int,
    val height: Int,
    private val mode: Int
) {
    val isAdaptive: Boolean get() = mode == MODE_ADAPTIVE

    val isInline: Boolean get() = mode == MODE_INLINE

    /**
     * Rounds to the nearest pixel: 50 dp at density 2.625 is 131.25, plus 0.5 gives 131.75, which
     * truncates to 131.
     */
    fun widthPixels(context: Context): Int =
        (width * context.resources.displayMetrics.density + 0.5f).toInt()

    fun heightPixels(context: Context): Int =
        (height * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The largest standard size that fits in this one, or null when none fits.
     */
    fun findClosestSize(): AdSize? = when {
        // The cases are tested in this order, so a 728x250 space yields MEDIUM_RECTANGLE. A 728x90
        // space fails the first test on height and yields LEADERBOARD.
        width >= 300 && height >= 250 -> MEDIUM_RECTANGLE
        width >= 728 && height >= 90 -> LEADERBOARD
        width >= 320 && height >= 50 -> BANNER
        else -> null
    }

    override fun equals(other: Any?): Boolean =
        other is AdSize && other.width == width && other.height == height && other.mode == mode

    override fun hashCode(): Int = (width * 31 + height) * 31 + mode

    override fun toString(): String = "${width}x$height"

    companion object {
        private const val MODE_ADAPTIVE = 1
        private const val MODE_INLINE = 2

        @JvmField
        val BANNER = AdSize(320, 50, 0)

        @JvmField
        val LEADERBOARD = AdSize(728, 90, 0)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250, 0)

        /**
         * Leaderboard on screens at least 728 dp wide, else banner.
         */
        @JvmStatic
        fun getSmartBanner(context: Context): AdSize {
            val metrics = context.resources.displayMetrics
            // Width in dp is pixels divided by density: 1080 px at 2.625 is about 411 dp, which
            // gives BANNER.
            return if (metrics.widthPixels / metrics.density >= 728) LEADERBOARD else BANNER
        }

        /**
         * Full screen width, height from the width (50 to 90 dp).
         */
        @JvmStatic
        fun getAdaptiveBannerInScreen(context: Context): AdSize {
            val metrics = context.resources.displayMetrics
            val width = (metrics.widthPixels / metrics.density).toInt()
            // Example: 411 dp wide gives 411 / 6.4 = 64.2, so the height is 64 dp. Widths under
            // 320 dp hit the 50 floor, and widths over 576 dp hit the 90 cap.
            return AdSize(width, (width / 6.4f).toInt().coerceIn(50, 90), MODE_ADAPTIVE)
        }
    }
}
