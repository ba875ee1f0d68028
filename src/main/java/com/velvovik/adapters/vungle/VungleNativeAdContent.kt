/*
 * Adapts a loaded Vungle NativeAd to mediation native content and binds it to a CASNativeView. The
 * constructor copies the text, rating and icon assets, turning empty strings into null, and
 * prepares a square placeholder for the ad choices slot. trackView wraps the view in a
 * NativeAdLayout, registers the media and clickable views, then renders. destroy releases the ad
 * and the layout and nulls both, after which trackView throws.
 */
package com.velvovik.adapters.vungle

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.sdk.mediation.MediationNativeAdContent
import com.velvovik.sdk.nativead.CASNativeView
import com.vungle.warren.NativeAd
import com.vungle.warren.NativeAdLayout
import com.vungle.warren.ui.view.MediaView
import java.util.NoSuchElementException
import kotlin.math.roundToInt

internal class VungleNativeAdContent(
    ad: NativeAd, context: Context
) : MediationNativeAdContent() {

    private var nativeAd: NativeAd? = ad
    private var adLayout: NativeAdLayout? = null

    init {
        val headline = ad.adTitle
        this.headline = if (headline.isEmpty()) null else headline
        val body = ad.adBodyText
        this.body = if (body.isEmpty()) null else body
        val cta = ad.adCallToActionText
        callToAction = if (cta.isEmpty()) null else cta
        starRating = ad.adStarRating
        val advertiser = ad.adSponsoredText
        this.advertiser = if (advertiser.isEmpty()) null else advertiser
        val icon = ad.appIcon
        iconUri = if (icon.isEmpty()) null else Uri.parse(icon)
        mediaContentHeightRequired = 0

        // The ad choices placeholder is 20 dp square; for example, 60 pixels at a density of 3.
        val size = (20 * context.resources.displayMetrics.density).roundToInt()
        val placeholder = FrameLayout(context.applicationContext)
        placeholder.layoutParams = FrameLayout.LayoutParams(size, size)
        adChoicesContent = placeholder
    }

    override fun createMediaContentView(context: Context): MediaView {
        return MediaView(context)
    }

    override fun destroy() {
        nativeAd?.unregisterView()
        adLayout?.finishNativeAd()
        nativeAd?.destroy()
        nativeAd = null
        adLayout = null
    }

    override fun trackView(view: CASNativeView) {
        val ad = nativeAd ?: throw IllegalStateException("The ad may have already been destroyed")
        if (!ad.canPlayAd()) {
            throw IllegalArgumentException("The ad has expired")
        }
        val adChoicesBox = view.adChoicesView
        // Accepts the ad choices view itself when it is a FrameLayout, or else the first child of
        // a ViewGroup when that child is one.
        var adChoicesView: FrameLayout? =
            (adChoicesBox as? FrameLayout)
                ?: (adChoicesBox as? ViewGroup)?.getChildAt(0) as? FrameLayout
        if (adChoicesView == null) {
            // Vungle NativeAd requires FrameLayout to add AdOptions view
            throw NoSuchElementException(
                "Vungle requires the AdChoicesView as FrameLayout attached to CASNativeView"
            )
        }

        ad.setAdOptionsRootView(adChoicesView)

        val container = NativeAdLayout(view.context)
        container.disableLifeCycleManagement(true)
        adLayout = container
        insertContainer(view, container)

        val mediaBox = view.mediaView
        // Uses the same lookup for the media view. When neither the view nor its first child is a
        // MediaView, a new MediaView is created.
        val mediaContent = (mediaBox as? MediaView)
            ?: (mediaBox as? ViewGroup)?.getChildAt(0) as? MediaView
            ?: createMediaContentView(view.context)

        val interactive = view.clickableViews
        // The media view is added to the list returned by clickableViews before that list is
        // passed to registration.
        interactive.add(mediaContent)
        ad.registerViewForInteraction(
            container,
            mediaContent,
            view.iconView,
            interactive
        )
        container.renderNativeAd()
    }
}
