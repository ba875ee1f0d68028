/*
 * Shared IronSource helpers for the agents. They keep a top-level weak reference to a banner
 * layout and map the agent's sizeId to an ISBannerSize. They also turn a load error into one
 * failure report, and report revenue only for impressions from the agent's own instance. Each
 * reporting function makes exactly one agent callback per call.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.sdk.AdError
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationBannerAgent
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import java.lang.ref.WeakReference

/**
 * Held weakly so the layout can be garbage collected once nothing else references it.
 */
internal var bannerLayoutRef: WeakReference<IronSourceBannerLayout>? = null

internal fun MediationBannerAgent.toIronSourceBannerSize(): ISBannerSize {
    // Any sizeId other than 1 or 2, including 0, falls back to BANNER.
    return when (sizeId) {
        1 -> ISBannerSize.LARGE
        2 -> ISBannerSize.RECTANGLE
        else -> ISBannerSize.BANNER
    }
}

// Maps IronSource load error codes to the agent's load failure callbacks
internal fun MediationAgent.reportLoadError(error: IronSourceError?) {
    // A null error is reported as the message "Null" with code 0.
    val message = if (error == null) {
        "Null"
    } else {
        when (error.errorCode) {
            // Listed codes map to fixed failure arguments. Each branch returns, so only unlisted
            // codes reach the generic report at the end.
            509, 1024, 1035, 606, 1058, 1158, 510 -> {
                // The no-fill, connection and cap groups pass only a code, while the later groups
                // also pass a message and a number.
                onAdFailedToLoad(AdError.CODE_NO_FILL)
                return
            }
            520 -> {
                onAdFailedToLoad(AdError.CODE_NO_CONNECTION)
                return
            }
            524, 526 -> {
                onAdFailedToLoad(AdError.CODE_REACHED_CAP)
                return
            }
            1057 -> {
                onAdFailedToLoad("Expired sdk", AdError.CODE_NOT_READY, 0f)
                return
            }
            604 -> {
                onAdFailedToLoad("Frequency capped", AdError.CODE_INTERNAL_ERROR, 10f)
                return
            }
            508, 600, 601, 602, 603, 607, 1010 -> {
                onAdFailedToLoad("Not initialized", AdError.CODE_INTERNAL_ERROR, 10f)
                return
            }
            527, 501, 502, 505, 506, 615, 616, 1020, 1021, 1029, 1031 -> {
                // Configuration errors are the only listed group that keep IronSource's own
                // message.
                onAdFailedToLoad(error.errorMessage, AdError.CODE_CONFIGURATION_ERROR, 360f)
                return
            }
            else -> error.errorMessage + " Code: " + error.errorCode
        }
    }
    // Unlisted codes keep the SDK text plus the code. For example, message X with code 777 becomes
    // "X Code: 777".
    onAdFailedToLoad(message, AdError.CODE_INTERNAL_ERROR)
}

internal fun MediationAgent.reportImpressionRevenue(impression: ImpressionData, info: AdInfo?) {
    // Impressions from other instances are ignored. With a null info, this passes only if the
    // impression's instanceId is also null.
    if (impression.instanceId != info?.instanceId) return

    val revenue = impression.revenue
    if (revenue == null) {
        // Missing revenue is still reported, as 0.0 with precision 2.
        onAdRevenuePaid(0.0, 2)
        return
    }
    // Precision is 1 only for "BID". Any other value, including null, gives 0.
    val precision = if (impression.precision == "BID") 1
    else 0
    // For example revenue 0.0042 with precision BID reports (0.0042, 1), and with any other
    // precision (0.0042, 0).
    onAdRevenuePaid(revenue, precision)
}
