/*
 * Holds native ad assets as mutable properties that a mediation adapter fills in, then renders
 * them. loadAdToView builds a CASNativeView, binds this content to it, calls the trackView hook
 * that subclasses can override, and reports the result to the MediationAgent. On any failure the
 * content is destroyed and null is returned instead of a view.
 */
package com.velvovik.sdk.mediation

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import ads.integration.bindNativeAd
import ads.integration.loadImage
import com.velvovik.sdk.AdError
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import java.util.NoSuchElementException

public abstract class MediationNativeAdContent : NativeAdContent() {

    override var headline: String? = null

    override var body: String? = null

    override var callToAction: String? = null

    override var icon: Drawable? = null

    override var iconUri: Uri? = null

    override var mediaImage: Drawable? = null

    override var mediaImageUri: Uri? = null

    override var starRating: Double? = null

    override var advertiser: String? = null

    override var store: String? = null

    override var price: String? = null

    override var adChoicesContent: View? = null

    override var hasVideoContent: Boolean = false

    /**
     * Default media ratio is 16:9, since 16 / 9 ≈ 1.7777778.
     */
    override var mediaContentAspectRatio: Float = 1.7777778f

    override var adLabel: String? = "Ad"

    public var mediaContentHeightRequired: Int = 120

    override var reviewCount: String? = null

    override fun createMediaContentView(context: Context): View? {
        val drawable = mediaImage
        return when {
            // A ready drawable takes precedence over the URI, and the URI path loads the image
            // asynchronously into a new ImageView; with neither set, no media view is made and
            // null is returned.
            drawable != null -> ImageView(context).apply {
                setImageDrawable(drawable)
            }
            else -> mediaImageUri?.let { uri ->
                ImageView(context).apply {
                    loadImage(uri)
                }
            }
        }
    }

    public open fun trackView(view: CASNativeView) {
    }

    public fun insertContainer(view: CASNativeView, container: ViewGroup) {
        view.insertContainer(container)
    }

    override fun destroy() {
    }

    /**
     * Success is reported only after binding and trackView both return without throwing; otherwise
     * the exception type picks the failure code: NoSuchElementException gives no-fill,
     * IllegalArgumentException gives not-ready with an extra 0f argument, and anything else gives
     * an internal error.
     */
    public fun loadAdToView(agent: MediationAgent, size: AdSize): View? {
        try {
            val nativeView = CASNativeView(agent.context)
            nativeView.bindNativeAd(this, size)
            trackView(nativeView)

            agent.onAdLoaded()
            return nativeView
        } catch (e: NoSuchElementException) {
            agent.onAdFailedToLoad(e.message, AdError.CODE_NO_FILL)
        } catch (e: IllegalArgumentException) {
            agent.onAdFailedToLoad(e.message, AdError.CODE_NOT_READY, 0f)
        } catch (e: Throwable) {
            agent.onAdFailedToLoad(e.message, AdError.CODE_INTERNAL_ERROR)
        }

        // Reached only after a failure; an exception from destroy becomes a warning so null is
        // still returned.
        try {
            destroy()
        } catch (e: Throwable) {
            agent.warning("Destroy Native content failed: $e")
        }
        return null
    }

    /** Formats the review count in thousands or millions; counts below 1000 are cleared. */
    public fun setReviewCount(count: Int) {
        // Integer division truncates, so 1500 gives "1K", 999999 gives "999K" and 2500000 gives
        // "2M".
        reviewCount = when {
            count < 1000 -> null
            count < 1000000 -> "${count / 1000}K"
            else -> "${count / 1000000}M"
        }
    }
}
