/*
 * Renders one integration check as a row with a title, state text, optional message and a tinted
 * status icon. Construction inflates the row layout into this LinearLayout and caches its child
 * views. setStep sets the title and then calls applyState, which chooses icon and tint from the
 * step's mark and fills the texts. Both return this, so calls can be chained.
 */
package com.velvovik.internal.integration

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.integration.IntegrationState
import app.integration.IntegrationStep
import com.velvovik.sdk.R

internal class IntegrationStepView : LinearLayout {

    /**
     * Assigned once in init from the inflated layout, before any setter can run.
     */
    private val titleView: TextView
    private val stateView: TextView
    private val messageView: TextView
    private val markView: ImageView

    init {
        // Because this is passed as root, the layout's children are attached to this view, and
        // root refers to this view itself.
        val root = View.inflate(context, R.layout.cas_ip_view_integration, this)

        titleView = root.findViewById(R.id.tv_title)
        stateView = root.findViewById(R.id.tv_state)
        messageView = root.findViewById(R.id.tv_message)
        markView = root.findViewById(R.id.img_mark)
    }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, /* defStyleAttr= */ 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setStep(title: String, info: IntegrationStep): IntegrationStepView {
        titleView.text = title
        return applyState(info)
    }

    fun applyState(info: IntegrationStep): IntegrationStepView {
        val iconId: Int
        val color: Int
        when (info.mark) {
            IntegrationState.DONE -> {
                iconId = R.drawable.cas_ip_ic_circle_green_check
                // toColorInt packs float channels into an int, e.g. 0.2f becomes 0.2*255+0.5 =
                // 51.5, truncated to 51.
                color = toColorInt(0.2f, 0.86f, 0.47f)
            }

            IntegrationState.WARNING -> {
                iconId = R.drawable.cas_ip_ic_circle_orange_alert
                color = toColorInt(0.98f, 0.57f, 0.3f)
            }

            IntegrationState.ERROR -> {
                iconId = R.drawable.cas_ip_ic_circle_red_error
                color = toColorInt(0.85f, 0.45f, 0.47f)
            }

            IntegrationState.LOADING -> {
                iconId = R.drawable.cas_ip_config
                color = Color.WHITE
            }

            IntegrationState.CONFIG -> {
                iconId = R.drawable.cas_ip_config
                color = toColorInt(0.2f, 0.86f, 0.47f)
            }

            IntegrationState.INVALID_CONFIG -> {
                iconId = R.drawable.cas_ip_config
                color = toColorInt(0.85f, 0.45f, 0.47f)
            }

            IntegrationState.NO_CONFIG -> {
                iconId = R.drawable.cas_ip_config
                color = toColorInt(0.98f, 0.57f, 0.3f)
            }

            IntegrationState.PAUSED -> {
                iconId = R.drawable.cas_ip_config_pause
                color = Color.WHITE
            }

            else -> {
                // Marks not listed above hide the whole row and leave the texts and icon as they
                // were.
                visibility = GONE
                return this
            }
        }
        // Resets visibility, since an earlier call with an unlisted mark may have set the row to
        // GONE.
        visibility = VISIBLE
        markView.setImageDrawable(ResourcesCompat.getDrawable(markView.context.resources, iconId, null))
        // The tint is applied over the drawable, so the same config icon reads as green, red,
        // orange or white.
        markView.setColorFilter(color)

        stateView.text = info.state
        // An empty message collapses its view, so the row shows no blank line.
        if (info.message.isEmpty()) {
            messageView.visibility = GONE
        } else {
            messageView.visibility = VISIBLE
            messageView.text = info.message
        }
        return this
    }

    /**
     * Builds an opaque color with alpha 255 in the top byte. Below API 26 it rounds each channel
     * by hand, e.g. g 0.86f gives 219.3+0.5, truncated to 219.
     */
    fun toColorInt(r: Float, g: Float, b: Float): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Color.rgb(r, g, b)
        } else {
            (255 shl 24) or
                    (((r * 255f + 0.5f).toInt()) shl  16) or
                    (((g * 255f + 0.5f).toInt()) shl  8) or
                    ((b * 255f + 0.5f).toInt())
        }
    }
}
