/*
 * Draws a rating in a TextView as a row of five filled or empty star characters.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Shows a 0 to 5 rating as five stars.
 */
class CASStarRatingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : TextView(context, attrs) {

    fun setRating(rating: Double) {
        // Rounds half up, then clamps: 3.5 gives four filled stars, 7 gives five and -1 gives
        // none. NaN makes roundToInt throw.
        val full = rating.roundToInt().coerceIn(0, 5)
        text = "★".repeat(full) + "☆".repeat(5 - full)
    }
}
