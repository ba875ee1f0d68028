/*
 * Turns a Vungle load exception into exactly one failure callback on a mediation agent, and keeps
 * a module-wide map from string keys to weakly held banner agents. VungleAgentUtils exposes that
 * map and forwards errors to the extension function. The extension function groups exception codes
 * into a message and an AdError code, and for some groups it also passes a third numeric argument.
 */
package com.velvovik.adapters.vungle

import com.velvovik.sdk.AdError
import com.velvovik.sdk.mediation.MediationAgent
import com.vungle.warren.error.VungleException
import java.lang.ref.WeakReference

/**
 * Values are weak references, so a cached banner agent can be collected while its key stays in the
 * map. A value may also be null.
 */
private val agentCache = hashMapOf<String, WeakReference<VungleBannerAgent>?>()

internal object VungleAgentUtils {
    internal fun getAgentCache() = agentCache

    fun handleLoadError(agent: MediationAgent, error: VungleException?) = agent.handleLoadError(error)
}

// Maps Vungle exception codes to a load failure with error code and retry delay
internal fun MediationAgent.handleLoadError(error: VungleException?) {
    // A null error or a null code reports "Unknown error" and returns at once. Because of that
    // early return, error is smart-cast to non-null in the branches below.
    when (error?.exceptionCode ?: return onAdFailedToLoad("Unknown error", AdError.CODE_INTERNAL_ERROR)) {
        6, 7, 9, 16 -> {
            onAdFailedToLoad("Not initialized", AdError.CODE_INTERNAL_ERROR)
        }
        15 -> {
            onAdFailedToLoad("Already playing", AdError.CODE_INTERNAL_ERROR)
        }
        3, 5, 12, 13, 17, 18, 19, 28, 29, 30, 34, 35, 36 -> {
            // Only this branch forwards the exception's own localizedMessage instead of a fixed
            // text.
            onAdFailedToLoad(error.localizedMessage, AdError.CODE_CONFIGURATION_ERROR, 360.0f)
        }
        10, 25 -> {
            onAdFailedToLoad("Operation canceled", AdError.CODE_INTERNAL_ERROR)
        }
        4, 37 -> {
            onAdFailedToLoad("Ad Expired", AdError.CODE_NOT_READY, 0.0f)
        }
        11, 20, 23, 24, 33, 38 -> {
            onAdFailedToLoad("No connection", AdError.CODE_NO_CONNECTION, 10.0f)
        }
        8 -> {
            onAdFailedToLoad("Instance already presenting or loading", AdError.CODE_INTERNAL_ERROR, 5.0f)
        }
        14, 21, 22, 26 -> {
            onAdFailedToLoad("Server error", AdError.CODE_NO_CONNECTION)
        }
        27, 31, 32 -> {
            onAdFailedToLoad("WebView Error", AdError.CODE_INTERNAL_ERROR)
        }
        1 -> {
            onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
        }
        else -> onAdFailedToLoad("Unknown error", AdError.CODE_INTERNAL_ERROR)
    }
}
