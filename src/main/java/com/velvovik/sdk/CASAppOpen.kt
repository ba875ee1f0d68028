package com.velvovik.sdk

import android.app.Activity
import android.content.Context
import com.velvovik.internal.impl.AppOpenAdImpl
import kotlin.jvm.JvmStatic

/**
 * Used to load full screen App Open format.
 * App Open format allow publishers to show an ad when their app is brought to the
 * foreground.
 */
abstract class CASAppOpen protected constructor() {

    /**
     * The constructor is protected, so these factories are the only public way to get an instance.
     * Both return AppOpenAdImpl.
     */
    companion object {

        /**
         * Used to load full screen App Open format.
         * App Open format allow publishers to show an ad when their app is brought to the
         * foreground.
         *
         * @param managerId The identifier for the [MediationManager]
         * which must be created and initialized before using.
         */
        @JvmStatic
        fun create(managerId: String): CASAppOpen {
            // Binds by identifier only. A manager with this id must already be initialized before
            // loading.
            return AppOpenAdImpl(managerId)
        }

        /**
         * Used to load full screen App Open format.
         * App Open format allow publishers to show an ad when their app is brought to the
         * foreground.
         *
         * @param manager Manager for loading an Ad. The
         * [MediationManager] must be created and initialized before using.
         *
         */
        @JvmStatic
        fun create(manager: MediationManager): CASAppOpen {
            // Binds to the given manager instance directly, so no identifier lookup is involved.
            return AppOpenAdImpl(manager)
        }
    }

    /**
     * The identifier of the [MediationManager] used for loading an Ad.
     */
    abstract val managerId: String

    /**
     * Settings immersive mode for display ads on fullscreen devices.
     */
    abstract fun setImmersiveMode(enabled: Boolean)

    /**
     * Returns `true` if this format is loaded and ready to be displayed.
     *
     * Use a contentCallback to listen for ad load results.
     */
    abstract val isAdAvailable: Boolean

    /**
     * A contentCallback used to notify the publisher if the ad content was
     * shown or was closed by user.
     */
    abstract var contentCallback: AdCallback?

    /**
     * Starts loading full screen App Open format.
     *
     * Use a [contentCallback] to listen for ad load results.
     *
     * @param context The context used to load the ad.
     * @param landscape Whether the ad is requested for landscape orientation.
     * @param callback Is used to notify load Ad result.
     */
    abstract fun loadAd(
        context: Context,
        landscape: Boolean,
        callback: LoadAdCallback?
    )

    /**
     * Displays an [CASAppOpen] loaded from the ad server.
     *
     * @param activity The context from which Ad will be shown.
     * @note This method should not be called if the ad has already been shown. If you
     * need to show more than one ad, create another [CASAppOpen] instance and load a new ad.
     */
    abstract fun show(activity: Activity)
}
