package com.velvovik.sdk.mediation

import ads.integration.WeakReferenceDelegate
import ads.integration.loadTimeout
import ads.integration.statusName
import ads.mediation.UnitManager
import ads.mediation.NetworkInfo
import com.velvovik.sdk.AdError
import com.velvovik.sdk.AdStatusHandler
import com.velvovik.sdk.AdType
import com.velvovik.sdk.CAS
import session.AdapterRegistry
import session.AdsCore
import kotlin.math.min

/**
 * Class that containing the data of the mediation unit.
 * The mediation unit collects the status and manages the requests and collects other unit data.
 *
 * @param networkInfo Base network information.
 */
public abstract class MediationUnit(networkInfo: MediationInfo) : AdStatusHandler {

    /** Base network information. */
    public var networkInfo: MediationInfo = networkInfo

    /**
     * The manager is read through a delegate and may be null, so every use is null-safe and adType
     * falls back to None.
     */
    private val managerHolder = WeakReferenceDelegate<UnitManager?>(null)
    internal var manager: UnitManager? by managerHolder

    final override var priceAccuracy = 0

    final override var error = ""

    public var statusCode = 0
        internal set

    private var retryTime: Long = 0L
    private var retryDelay = loadTimeout(CAS.settings)

    public constructor(net: String) : this(NetworkInfo(net))

    override val identifier: String
        get() = networkInfo.identifier

    /** The ad type of the Mediation Unit. */
    override val adType: AdType
        get() = manager?.adType ?: AdType.None

    /** The network class name data. */
    override val network: String
        get() = networkInfo.net

    /** Get the human readable and formatted status information in short format as String. */
    final override val status: String
        get() = statusName(statusCode)

    override fun getVersionInfo(): String {
            try {
                val adapter = AdapterRegistry.getAdapter(network)
                // Any failure while resolving the adapter version yields an empty string.
                return adapter?.getVersionAndVerify() ?: ""
            } catch (ignored: Throwable) {
            }
            return ""
        }

    final override val impressionDepth: Int
        get() = AdsCore.impressionDepth

    /** Lifetime revenue, converted from micros. */
    final override val lifetimeRevenue: Double
        get() = AdsCore.impressionRevenue / 1E06

    /**
     * Codes 4 and above block requests, and so does a retry time that has not yet passed.
     */
    internal open val isRequestAllowed: Boolean
        get() = statusCode < 4 && retryTime < System.currentTimeMillis()

    /**
     * After beginRequest this is the time since the request began. After a delayed failure
     * retryTime lies ahead, so the value is negative.
     */
    internal val lastResponseTime: Long
        get() = if (retryTime > 0L) System.currentTimeMillis() - retryTime
        else 0L

    /**
     * Registers a request attempt.
     */
    public open fun beginRequest() {
        statusCode = 2
        error = ""
        retryTime = System.currentTimeMillis()
    }

    /**
     * This method is always called when the agent has successfully loaded the ad.
     */
    public open fun onRequestSuccess() {
        statusCode = 0
        error = ""
    }

    /**
     * This method is always called when the agent failed to load ad.
     *
     * @param message Information message indicating request fail.
     * @param errorCode Error code.
     * @param delay Time in milliseconds before the next request; negative to use the growing delay.
     */
    internal open fun onRequestFailed(message: String, errorCode: Int, delay: Long) {
        // Code 2 waits 10 s and codes 6 and 1004 wait 6 min, ignoring the given delay.
        val waitTime = when (errorCode) {
            AdError.CODE_NO_CONNECTION -> 10000L
            AdError.CODE_CONFIGURATION_ERROR, AdError.CODE_REACHED_CAP -> 360000L
            else -> delay
        }
        setErrorDelay(message, waitTime)
    }

    internal open fun onRequestTimeout() {
        statusCode = 4
    }

    internal open fun setErrorDelay(message: String, waitTime: Long) {
        // A zero wait clears the failure state at once, but the error text is kept.
        if (waitTime == 0L) {
            statusCode = 0
            retryTime = 0L
            return
        }
        error = message
        statusCode = 3
        if (waitTime < 0) {
            retryTime = System.currentTimeMillis() + retryDelay
            // Each growing-delay failure adds 20%, capped at 300000 ms, so 10000 becomes 12000 and
            // then 14400.
            retryDelay = min(retryDelay + retryDelay / 5, 300000L)
        } else {
            retryTime = System.currentTimeMillis() + waitTime
        }
    }

    override fun toggleIgnoreMode() {
        // Codes 1 and 7 swap. Code 8 clears the retry state and becomes 0, and any other code
        // becomes 8.
        statusCode = when (statusCode) {
            1 -> 7
            7 -> 1
            8 -> {
                setErrorDelay("", 0L)
                0
            }
            else -> 8
        }
        // The manager passes the new status on to the status listeners.
        manager?.notifyStatus(this)
    }

    override fun getCreativeIdentifier(): String? {
        return null
    }
}
