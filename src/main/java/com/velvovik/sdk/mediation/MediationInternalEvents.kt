/*
 * Lets callers fetch the units for an ad type, bid flag and size, and register a Handler that
 * receives unit events.
 */
package com.velvovik.sdk.mediation

import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdType

interface MediationInternalEvents {

    fun getData(type: AdType, bid: Boolean, size: AdSize?): List<MediationUnit>?

    fun setHandler(handler: Handler?, type: AdType, size: AdSize?)

    interface Handler {
        fun onEvent(unit: MediationUnit, type: Int)
    }
}
