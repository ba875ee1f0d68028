/*
 * A concrete consent dialog. It is needed only while the settings store allows personalized ads,
 * and it saves the chosen result both as the consent value and as the flow status. configureDialog
 * tints the logo, body links and accept button with the theme's colorPrimary or a fixed fallback.
 * It also fills the body with HTML text linking the privacy policy and adds three reason rows.
 * Both buttons route to onClick, which maps the view id to a status and dismisses through the base
 * class.
 */
package com.velvovik.internal.consent

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.PaintDrawable
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.sdk.ConsentFlow
import com.velvovik.sdk.ConsentStatus
import com.velvovik.sdk.R
import session.AdsCore

internal class ConsentDialog(flow: ConsentFlow) : BaseConsentDialog(flow), View.OnClickListener {
    /**
     * While this is false, run skips the dialog and ends with the last stored result.
     */
    override val isConsentRequired: Boolean
        get() = AdsCore.settingsStore.allowPersonalized

    override fun saveConsentResult(consentResult: Int) {
        AdsCore.settingsStore.setConsent(consentResult)
        AdsCore.settingsStore.setConsentFlowStatus(consentResult)
    }

    override fun onClick(v: View?) {
        // 1 - accepted, 2 - declined
        val consentResult = when (v?.id) {
            R.id.consentAccept -> ConsentStatus.ACCEPTED
            R.id.consentDecline -> ConsentStatus.DENIED
            else -> return
        }
        // Disabling the tapped button means a quick second tap on it cannot report the result
        // again.
        v?.isEnabled = false
        dismissWithResult(consentResult)
    }

    override fun configureDialog(dialog: Dialog, context: Context) {
        val typedValue = TypedValue()
        // This is true only when the theme defines colorPrimary; typedValue.data is then read as
        // the color.
        val isThemeColor =
            context.theme?.resolveAttribute(R.attr.colorPrimary, typedValue, true) == true
        val colorPrimary = if (isThemeColor) typedValue.data else Color.rgb(25, 118, 210)
        dialog.findViewById<ImageView>(R.id.protectionLogo)?.setColorFilter(
            colorPrimary,
            PorterDuff.Mode.SRC_IN
        )
        dialog.findViewById<TextView>(R.id.consentBody)?.apply {
            val info = StringBuilder()
            // The app label and privacy link are joined into HTML, so the anchor becomes a
            // clickable span once LinkMovementMethod is set.
            info.append(context.packageManager.getApplicationLabel(context.applicationInfo))
            info.append(" personalizes your advertising experience by showing you ads that our partners believe are more relevant and useful to you. Refer to our <a href=\"")
            info.append(privacyPolicyLink)
            info.append("\">Privacy Policy</a> for details.")
            // API 24 and later take the flags overload; older versions have only the one-argument
            // form.
            text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(info.toString(), Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(info.toString())
            }
            movementMethod = LinkMovementMethod.getInstance()
            setLinkTextColor(colorPrimary)
        }
        dialog.findViewById<Button>(R.id.consentAccept)?.let {
            it.setOnClickListener(this)
            // With a theme color only the tint changes. Otherwise the background is replaced by a
            // flat drawable whose large corner radius rounds the ends.
            if (isThemeColor) {
                it.backgroundTintList = ColorStateList.valueOf(colorPrimary)
            } else {
                it.background = PaintDrawable(colorPrimary).also { drawable ->
                    drawable.setCornerRadius(100f)
                }
            }
            // Text color follows the button's brightness: luminance below 0.5 gets white text,
            // otherwise black. For the fallback color, the pre-24 sum gives (0.2126*25 +
            // 0.7152*118 + 0.0722*210)/255 ≈ 0.41, so the text is white.
            it.setTextColor(
                if (
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Color.luminance(colorPrimary)
                    } else {
                        (0.2126 * Color.red(colorPrimary)
                                + 0.7152 * Color.green(colorPrimary)
                                + 0.0722 * Color.blue(colorPrimary)).toFloat() / 255
                    } < 0.5
                ) Color.WHITE else Color.BLACK
            )
        }
        dialog.findViewById<TextView>(R.id.consentDecline)?.apply {
            setOnClickListener(this@ConsentDialog)
            // Under the ccpa policy, the decline button shows the do-not-sell string instead of
            // its default text.
            if (AdsCore.settingsStore.policy == "ccpa") {
                setText(resources.getText(R.string.cas_consent_do_not_sell))
            }
        }
        dialog.findViewById<LinearLayout>(R.id.consentAgrees)?.let {
            it.addView(createMessageView(
                context,
                "You would like a personalized ad experience",
                R.drawable.cas_megaphone
            ))
            it.addView(createMessageView(
                context,
                "You help to keep our content free for everyone",
                R.drawable.cas_heart
            ))
            // The third row's wording follows the same ccpa policy check as the decline button.
            it.addView(
                if (AdsCore.settingsStore.policy == "ccpa") {
                    createMessageView(
                        context,
                        "You authorize the sale or sharing of device information",
                        R.drawable.cas_file
                    )
                } else {
                    createMessageView(
                        context,
                        "You authorize the store or access to device information",
                        R.drawable.cas_file
                    )
                }
            )
        }
    }

    private fun createMessageView(context: Context, text: String, icon: Int): TextView {
        return TextView(context).apply {
            setText(text)
            setTextColor(Color.BLACK)
            // This converts 5dp to pixels with rounding: at density 2.0, 5*2+0.5 = 10.5, which
            // truncates to 10.
            compoundDrawablePadding = (5 * context.resources.displayMetrics.density + 0.5f).toInt()
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        }
    }
}
