/*
 * Maps a LastPageAdContent onto native ad fields: headline, body, a fixed "Details" call to
 * action, optional icon and image URIs, and an ad-choices view showing the SDK logo. Any ImageView
 * returned as the media view is switched to crop-to-fill.
 */
package app.lastpage

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.velvovik.sdk.LastPageAdContent
import com.velvovik.sdk.R
import com.velvovik.sdk.mediation.MediationNativeAdContent

class LastPageNativeContent(content: LastPageAdContent, context: Context) :
    MediationNativeAdContent() {

    init {
        headline = content.headline
        body = content.adText
        callToAction = "Details"

        // Empty URLs leave the URI unset instead of parsing an empty string.
        if (content.iconURL.isNotEmpty()) {
            iconUri = Uri.parse(content.iconURL)
        }
        if (content.imageURL.isNotEmpty()) {
            mediaImageUri = Uri.parse(content.imageURL)
        }

        mediaContentHeightRequired = 0

        val adChoicesDrawable = ResourcesCompat.getDrawable(
            context.resources, R.drawable.cas_logo_horizontal, context.theme
        )
        // If the drawable cannot be loaded, no ad-choices view is set.
        if (adChoicesDrawable != null) {
            val displayMetrics = context.resources.displayMetrics
            adChoicesContent = ImageView(context).apply {
                setImageDrawable(adChoicesDrawable)
                scaleType = ImageView.ScaleType.FIT_CENTER
                // Converts 20 by 12 dp to pixels, rounding to nearest: density 2.0 gives 40 by 24,
                // and density 1.5 gives 30.5 and 18.5, truncated to 30 by 18.
                layoutParams = FrameLayout.LayoutParams(
                    (20 * displayMetrics.density + 0.5f).toInt(),
                    (12 * displayMetrics.density + 0.5f).toInt()
                )
            }
        }
    }

    override fun createMediaContentView(context: Context): View? {
        val view = super.createMediaContentView(context)
        // Only an ImageView result is changed to CENTER_CROP; other views or null are returned as
        // they are.
        if (view is ImageView) {
            view.scaleType = ImageView.ScaleType.CENTER_CROP
        }
        return view
    }
}
