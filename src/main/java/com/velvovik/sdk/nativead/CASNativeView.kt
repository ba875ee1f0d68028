/*
 * Acts as the container a native ad is drawn into. A renderer fills the nullable slots with the
 * view for each asset. clickableViews gathers the slots that are set, so the network can register
 * clicks on them. Every slot starts null, and nothing here fills them.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velvovik.internal.impl.NativeViewWrapper

/**
 * View a native ad is rendered into. The asset views are set by the renderer.
 */
class CASNativeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : NativeViewWrapper(context, attrs, 0, 0) {

    /**
     * Slots are plain references. clickableViews builds a new list on each read, so editing that
     * list leaves the slots unchanged.
     */
    var headlineView: TextView? = null
    var bodyView: TextView? = null
    var callToActionView: TextView? = null
    /**
     * adChoicesView, mediaView and adLabelView are never part of clickableViews, whatever they
     * hold.
     */
    var adChoicesView: View? = null
    var iconView: ImageView? = null
    var mediaView: View? = null
    var priceView: TextView? = null
    var adLabelView: TextView? = null
    var advertiserView: TextView? = null
    var storeView: TextView? = null
    var starRatingView: CASStarRatingView? = null
    var reviewCountView: TextView? = null

    /**
     * The asset views that are set, for the network to register clicks on.
     */
    val clickableViews: MutableList<View>
        get() = listOfNotNull(
            headlineView, bodyView, callToActionView, iconView, priceView, advertiserView,
            storeView, starRatingView, reviewCountView
        ).toMutableList()
}
