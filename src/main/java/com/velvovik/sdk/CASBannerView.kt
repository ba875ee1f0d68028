package com.velvovik.sdk

import android.content.Context
import android.util.AttributeSet
import com.velvovik.internal.impl.BannerViewImpl

/**
 * The banner ad is a simple view that automatically manages loading
 * and setting banner ads for you.
 *
 * Banner views always specify an ad size upon construction.
 * Typically, one of the predefined sizes will be used,
 * but a CASBannerView can be constructed for any size view the app wishes.
 * The size must be specified in device independent points
 * (this is not a pixel measurement, but a logical unit whose size does not vary with screen resolution).
 *
 * After creating a CASBannerView, places it in a view hierarchy, just as any other `View`.
 */
class CASBannerView : BannerViewImpl {

    /**
     * Null attributes and style 0 give the same result as a plain view created in code.
     */
    constructor(context: Context) : super(context, null, 0)

    /**
     * Used when the banner is inflated from XML layout attributes.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Binds the manager at construction, which meets the rule that an external manager be assigned
     * before the first load.
     */
    constructor(context: Context, manager: MediationManager?) : super(
        context,
        manager
    )

    /**
     * The ad size to use when requesting ads.
     */
    override var size: AdSize
        get() = super.size
        set(value) {
            // Each override in this class only delegates to BannerViewImpl.
            super.size = value
        }

    /**
     * Returns `true` if this banner is loaded and ready to be displayed.
     */
    override val isAdReady: Boolean
        get() = super.isAdReady

    /**
     * Use a control callback to listen for banner events.
     */
    override var adListener: AdViewListener?
        get() = super.adListener
        set(value) {
            super.adListener = value
        }

    /**
     * Cancels the current session timer for a refreshing a banner and
     * start load new ad without waiting for a timeout.
     */
    override fun loadNextAd() {
        super.loadNextAd()
    }

    /**
     * Notifies the object that it is ready to destroy.
     *
     * **Important!** This method must be called when the banner screen is closed,
     * but [MediationManager] not destroyed.
     */
    override fun destroy() {
        // Must be called when the banner screen closes while the MediationManager stays alive.
        super.destroy()
    }

    /**
     * Automatic updating banner after a certain time.
     * Interval in seconds.
     * Set to 0 to disable banner's auto refresh.
     */
    override var refreshInterval: Int
        get() = super.refreshInterval
        set(value) {
            // Value is in seconds, and 0 turns auto refresh off.
            super.refreshInterval = value
        }

    /**
     * Get or Set Ad mediation manager for this banner view.
     * Use to bind with external custom MediationManager.
     * - note: Please assign an external manager before loading first Ad.
     */
    override var manager: MediationManager?
        get() = super.manager
        set(value) {
            super.manager = value
        }

    /**
     * Indicates whether the BannerView should automatically load ads.
     *
     * `true` if this BannerView enabled auto update ads and `false` if auto updates are disabled.
     * Set this to `false` if you do not want to automatically
     * load ads and manually call [loadNextAd] instead.
     */
    override var isAutoloadEnabled: Boolean
        get() = super.isAutoloadEnabled
        set(value) {
            super.isAutoloadEnabled = value
        }

    /**
     * Disable refreshing banner
     *
     * @see refreshInterval
     */
    fun disableAdRefresh() {
        // Same effect as assigning refreshInterval = 0 directly.
        refreshInterval = 0
    }
}
