/*
 * Filters and forwards SDK analytics events by a bit mask taken from settings, and holds the share
 * of ad revenue left after the configured commission. Impression, mediation, skipped-ad and custom
 * events are each gated by their own bit and packed into a Bundle. They are then sent through
 * dispatchEvent, which prefers a handler set on CASAnalytics. Otherwise it lazily builds a
 * Firebase-backed fallback once an application context exists. Until applyConfig runs, only the
 * initial bit 0x4 is set.
 */
package session

import android.os.Bundle
import android.util.Log
import com.velvovik.basement.CASAnalytics
import com.velvovik.basement.CASUtilities
import ads.integration.CasSettings
import lorveno.ImpressionInfo
import com.velvovik.internal.impl.FirebaseAnalyticsHandler
import logging.Logger
import logging.buildMessage
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationBannerAgent
import kotlin.math.roundToLong

internal class AdAnalytics {

    /**
     * Bits as read in this class: 0x1 non-banner mediation, 0x2 banner mediation, 0x4 the LastPage
     * network, 0x8 blocks logEvent, 0x10 skipped ads, 0x80 and 0x100 the two impression events,
     * and 0x200 forces the commission ratio. The initial 4 also marks the mask as not yet
     * configured.
     */
    private var flags: Int = 4
    private var ratio: Float = 0.9f
    private var fallbackTracker: FirebaseAnalyticsHandler? = null
    private var needsInit = true

    fun applyConfig(data: CasSettings) {
        // Only the first configuration that leaves a value other than 4 replaces the mask. Later
        // calls keep it and only update the ratio.
        if (flags == 4) {
            flags = data.collectAnalytics
            if (AdsCore.testModeOverride == true) {
                flags = flags or 0x8
            }
        }
        val comm = data.revenueCommission
        // Example: commission 15 gives ratio 0.85. A value outside 0..100 keeps the previous
        // ratio, 0.9 by default.
        if (comm in 0..100) {
            ratio = 1f - comm / 100f
        }
    }

    fun logEvent(eventName: String, content: Bundle) {
        if (flags and 0x8 != 0x8) {
            dispatchEvent(eventName, content)
        }
    }

    fun trackImpression(impression: ImpressionInfo) {
        // Impressions with priceAccuracy 2 are not reported at all, whereas trackMediation sends
        // their price as 0.
        if (impression.priceAccuracy == 2) return
        val cas = flags and 0x80 == 0x80
        val ads = flags and 0x100 == 0x100
        if (!cas && !ads) return
        val content = Bundle().apply {
            putString("ad_platform", "CAS")
            putString("ad_source", impression.network)
            putString("ad_format", impression.adType.name)
            putString("ad_unit_name", impression.identifier)
            putString("currency", "USD")
            putDouble("value", impression.revenue)
        }
        // When both bits are set, the same Bundle is sent to both events.
        if (ads) {
            dispatchEvent("ad_impression", content)
        }
        if (cas) {
            dispatchEvent(CASAnalytics.eventNameForImpressions, content)
        }
    }

    fun trackMediation(agent: MediationAgent, action: String, message: String?) {
        val flag = when {
            agent.network == "LastPage" -> 0x4
            agent is MediationBannerAgent -> 0x2
            else -> 0x1
        }
        if (flags and flag == flag) {
            val content = Bundle().apply {
                putString("ad", agent.adType.name)
                putString("action", action)
                putString("adapter", agent.identifier)
                if (action == "TryShow") {
                    try {
                        if (agent.priceAccuracy == 2) {
                            putLong("price", 0)
                        } else {
                            // cpm is scaled by 1000 and rounded, e.g. cpm 2.5 becomes 2500. A
                            // failure here is logged, and the event still goes out without a
                            // price.
                            putLong("price", (agent.cpm * 1000).roundToLong())
                        }
                    } catch (e: Throwable) {
                        Logger.logError(e, buildMessage("Analytics cpm failed", ": "), "CAS.AI", e)
                    }
                }
                if (!message.isNullOrEmpty()) {
                    putString("waterfall", message)
                }
            }
            dispatchEvent(CASAnalytics.eventNameForMediation, content)
        }
    }

    private fun dispatchEvent(eventName: String, content: Bundle) {
        val handler = CASAnalytics.handler
        if (handler != null) {
            sendToHandler(handler, eventName, content)
            return
        }

        // needsInit is cleared only once a context is available, so calls made before that retry
        // the setup. After it, a missing Firebase class leaves fallbackTracker null, and events
        // without a CASAnalytics handler are dropped.
        if (needsInit) {
            val context = AdsCore.getContextService().contextOrNull
            if (context == null) {
                Log.w("CAS.AI", "Analytics handler have not context")
            } else {
                needsInit = false
                fallbackTracker = try {
                    if (CASUtilities.findClass("com.google.firebase.analytics.FirebaseAnalytics") != null) {
                        FirebaseAnalyticsHandler(context)
                    } else null
                } catch (e: Throwable) {
                    Logger.logError(e, buildMessage("Initialize Firebase Analytics error", ": "), "CAS.AI", e)
                    null
                }
            }
        }
        fallbackTracker?.let { sendToHandler(it, eventName, content) }
    }

    private fun sendToHandler(
        handler: CASAnalytics.Handler,
        eventName: String,
        content: Bundle
    ) {
        try {
            handler.log(eventName, content)
        } catch (e: ClassNotFoundException) {
            if (AdsCore.isDebugMode) Log.d("CAS.AI", "Analytics Class Not Found. $eventName ignored.")
        } catch (e: Throwable) {
            Logger.logError(e, buildMessage("Analytics", ": "), "CAS.AI", e)
        }
    }

    /**
     * 0x200 wins and applies the commission. Otherwise either impression bit reports full revenue,
     * e.g. flags 0x180 give 1f while 0x281 give ratio.
     */
    fun getRevenueRatio(): Float {
        return when {
            flags and 0x200 == 0x200 -> ratio
            flags and 0x80 == 0x80 -> 1f
            flags and 0x100 == 0x100 -> 1f
            else -> ratio
        }
    }

    fun trackSkippedAd(ad: String, error: String) {
        if (flags and 0x10 == 0x10) {
            val content = Bundle().apply {
                putString("ad", ad)
                putString("action", "ShowSkipped")
                putString("msg", error)
            }
            dispatchEvent(CASAnalytics.eventNameForErrors, content)
        }
    }
}
