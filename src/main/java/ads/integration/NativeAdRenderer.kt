/*
 * Builds the visible native ad inside a CASNativeView. renderNativeAd picks one of four layout
 * types from the requested height, converts the size from dp to px, inflates the matching layout
 * and then fills each slot from the ad content. bindText and fillContainer do the work for each
 * slot: a slot with no content is removed or hidden, so the asset properties of the view end up
 * null for missing content. The order of steps matters because later steps read earlier results:
 * the star rating checks mediaView, advertiserView and storeView, and the review count depends on
 * the stars.
 */
package ads.integration

import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.R
import com.velvovik.sdk.mediation.MediationNativeAdContent
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.CASStarRatingView
import com.velvovik.sdk.nativead.NativeAdContent

/**
 * Clears the view and rebuilds it from a layout chosen by the ad height.
 */
internal fun renderNativeAd(
    view: CASNativeView,
    ad: NativeAdContent,
    size: AdSize
) {
    // Clearing first lets the same view be rendered again with another ad without stacking the old
    // layout under the new one.
    view.removeAllViews()

    // 0 and 1: banner layout (1 with larger text), 2: mrec layout, 3: small layout
    val layoutType = when {
        // Heights in dp: 32 gives small, 50 gives banner, 90 gives the large-text banner, 250
        // gives mrec.
        size.height < 50 -> 3
        size.height < 75 -> 0
        size.height < 200 -> 1
        else -> 2
    }
    // These sizes go to bindText, which applies them as sp.
    val headerTextSize = if (layoutType == 1) 20f else 13f
    val regularTextSize = if (layoutType == 1) 17f else 10f
    val metrics = view.context.resources.displayMetrics
    // Converts dp to px with rounding. A width of 320 at density 2.625 gives 840.5, which becomes
    // 840.
    val layoutParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(
        (size.width * metrics.density + 0.5f).toInt(),
        (size.height * metrics.density + 0.5f).toInt()
    )
    // The view's own layoutParams are replaced, so the ad takes exactly the requested size in px
    // whatever its parent had set.
    view.layoutParams = layoutParams

    val layoutId = when (layoutType) {
        3 -> R.layout.cas_native_ad_small_view
        2 -> R.layout.cas_native_ad_mrec_view
        else -> R.layout.cas_native_ad_banner_view
    }
    // attachToRoot is true, so the inflated layout becomes a child of view and the findViewById
    // calls below search inside it.
    LayoutInflater.from(view.context).inflate(layoutId, view, true)

    // Each bindText result is stored on the view. Null means the slot had no text or does not
    // exist in this layout.
    view.headlineView = bindText(view, ad.headline, headerTextSize, R.id.cas_native_headline)

    view.bodyView = bindText(view, ad.body, regularTextSize, R.id.cas_native_body)
    // The divider is only removed in the small layout, when there is no body text.
    if (view.bodyView == null && layoutType == 3) {
        view.findViewById<View?>(R.id.cas_native_body_divider)?.removeFromParent()
    }

    view.callToActionView = bindText(view, ad.callToAction, regularTextSize, R.id.cas_native_cta)
    if (layoutType == 1) {
        // The large-text banner caps the call-to-action at 160 dp.
        view.callToActionView?.maxWidth = (160f * metrics.density + 0.5f).toInt()
    }

    view.adChoicesView = ad.adChoicesContent
    view.findViewById<ViewGroup>(R.id.cas_native_ad_choices)?.fillContainer(view.adChoicesView)

    // A placeholder that is not an ImageView gets a new ImageView, which is only attached if the
    // placeholder is a ViewGroup.
    view.findViewById<View>(R.id.cas_native_icon)?.let { viewIcon ->
        val imageView = if (viewIcon is ImageView)
            viewIcon
        else
            ImageView(view.context)

        val icon: Drawable? = ad.icon
        val uri: Uri? = ad.iconUri
        if (icon != null) {
            imageView.visibility = View.VISIBLE
            imageView.setImageDrawable(icon)
        } else if (uri != null && uri != Uri.EMPTY) {
            imageView.visibility = View.VISIBLE
            // The old drawable is cleared first so that a reused ImageView does not show the
            // previous icon while the new one loads.
            imageView.setImageDrawable(null)
            imageView.loadImage(uri)
        } else {
            // With no drawable and no usable URI, the placeholder is removed and iconView stays
            // unset.
            imageView.visibility = View.GONE
            viewIcon.removeFromParent()
            return@let
        }
        imageView.contentDescription = "Ads icon"
        // The icon is 50 dp in mrec; otherwise it is a square the full ad height in px.
        val iconSize = if (layoutType == 2)
            (50f * metrics.density + 0.5f).toInt()
        else layoutParams.height
        imageView.setLayoutParams(
            FrameLayout.LayoutParams(iconSize, iconSize)
        )
        // When the placeholder is itself an ImageView, imageView is that same view, so it is not
        // added a second time.
        if (viewIcon is ViewGroup) {
            viewIcon.addView(imageView)
        }
        view.iconView = imageView
    }

    // Media is always created for mrec and never for small. For the banners, mediation content
    // needs more height than it requires; other content must have no video.
    if (layoutType == 2
        || (layoutType != 3 && if (ad is MediationNativeAdContent)
            size.height > ad.mediaContentHeightRequired
        else !ad.hasVideoContent)
    ) {
        // Worked example: a 90 dp banner with mediation content that requires 100 fails 90 > 100
        // and gets no media view. For other content, the same banner gets media only when
        // hasVideoContent is false.
        view.mediaView = ad.createMediaContentView(view.context)
    }

    view.findViewById<ViewGroup>(R.id.cas_native_media_content)?.let { media ->
        if (layoutType == 2) {
            // mrec keeps the media view's own params, or match_parent when it has none.
            media.fillContainer(view.mediaView)
        } else {
            // Outside mrec, media width is height times aspect ratio. A 100 px height at ratio
            // 1.91 gives 191 px.
            media.fillContainer(
                view.mediaView,
                ViewGroup.LayoutParams(
                    (layoutParams.height * ad.mediaContentAspectRatio).toInt(),
                    layoutParams.height
                )
            )
        }
    }

    // When both advertiser and store are present, the three small labels shrink by 2 sp, so a 10
    // sp layout uses 8 sp for them.
    val contentSize =
        if (ad.advertiser == null || ad.store == null) regularTextSize else regularTextSize - 2f
    view.priceView = bindText(view, ad.price, regularTextSize, R.id.cas_native_price)
    view.adLabelView = bindText(view, ad.adLabel, contentSize, R.id.cas_native_ad_badge)
    view.advertiserView = bindText(view, ad.advertiser, contentSize, R.id.cas_native_advertiser)
    view.storeView = bindText(view, ad.store, contentSize, R.id.cas_native_store)
    // Stars need a rating, plus one of: mrec, no media, neither advertiser nor store, or a width
    // over 450.
    view.starRatingView = view.findViewById<CASStarRatingView>(R.id.cas_native_rating)?.let { stars ->
        val rating = ad.starRating
        // Worked example: a 320-wide banner with media, an advertiser and a rating loses its
        // stars, because none of the other conditions hold.
        if (rating != null && (layoutType == 2 || view.mediaView == null
            || (view.advertiserView == null && view.storeView == null)
            || size.width > 450)) {
            stars.setRating(rating)
            stars
        } else {
            stars.removeFromParent()
            null
        }
    }

    // The review count is only kept next to visible stars.
    if (view.starRatingView != null) {
        view.reviewCountView =
            bindText(view, ad.reviewCount, contentSize, R.id.cas_native_reviews)
    } else {
        view.findViewById<View>(R.id.cas_native_reviews)?.removeFromParent()
    }
}

/**
 * Hides the container when there is nothing to show. The target is detached first because a View
 * can have only one parent. Explicit params win over the target's own, and match_parent is the
 * fallback.
 */
private fun ViewGroup.fillContainer(
    targetView: View?,
    layoutParams: ViewGroup.LayoutParams? = null
) {
    // Emptying the container first means a reused container never holds two children.
    removeAllViews()
    if (targetView == null) {
        visibility = View.GONE
        return
    }
    targetView.removeFromParent()
    val params = layoutParams
        ?: targetView.layoutParams
        ?: ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    // Index -1 appends the view after any existing children.
    addView(targetView, -1, params)
    visibility = View.VISIBLE
}

/**
 * Text size is in sp. An empty or null text removes the view and returns null; a missing view also
 * gives null.
 */
private fun bindText(
    parent: ViewGroup,
    text: String?,
    size: Float,
    viewId: Int
): TextView? {
    val view = parent.findViewById<TextView>(viewId)
    if (view != null) {
        if (!text.isNullOrEmpty()) {
            view.text = text
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        } else {
            view.removeFromParent()
            return null
        }
    }
    return view
}
