/*
 * Base class for a network adapter that tracks its own initialization in an integer state and
 * tells weakly held listeners once that state settles. initialize picks a path from the current
 * state: it replies at once when the adapter is ready, timed out or failed, queues the caller
 * while init is in progress, or verifies and calls startInit. startInit runs the subclass initMain
 * and then waits for onInitialized or onInitializeDelayed, which route notifyInitResult through
 * CASHandler, or for a 15000 ms timeout check. A failed result returns to idle after 30000 ms so
 * initialize can retry, and a name in AdapterRegistry.networks postpones startInit until
 * unlockInitializeNetwork.
 */
package com.velvovik.sdk.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.basement.CASHandler
import com.velvovik.basement.CASUtilities
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdsSettings
import com.velvovik.sdk.CAS
import com.velvovik.sdk.CASAppOpen
import com.velvovik.sdk.bidding.BiddingUnit
import ads.mediation.NetworkAdapterResult
import org.json.JSONException
import session.AdapterRegistry
import session.AdsCore as CASCore
import java.lang.ref.WeakReference
import kotlin.reflect.KClass

/**
 * net is the key checked against the registry lock list and the prefix of every log line this
 * class writes.
 */
abstract class MediationAdapter(val net: String) {

    var appID: String = ""

    // 0 ready, 1 idle, 2 in progress, 4 timed out, 5 failed
    internal var state = 1
    internal var errorMessage: String? = null
    internal val adTypeECPM = floatArrayOf(0f, 0f, 0f)

    /**
     * Stays null until a listener is queued, and is reset to null after a successful result or
     * after initMain throws. Weak references let a queued caller be collected; dead entries are
     * skipped, not removed.
     */
    private var initListeners: MutableList<WeakReference<MediationInitListener>>? = null

    /**
     * Get version of the network dependency.
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    abstract fun getVersionAndVerify(): String

    abstract fun initMain()

    /**
     * The default ignores smallWaterfall; validateBeforeInit always passes false.
     */
    open fun getVerifyError(
        smallWaterfall: Boolean
    ) = getVerifyError()

    /**
     * An empty string means verification passed; any other text becomes the failure message.
     */
    open fun getVerifyError(): String {
        return ""
    }

    open fun getAdapterVersion(): String {
        return ""
    }

    open fun getIntegrationError(context: Context): String? = null

    open fun isEarlyInit(): Boolean {
        return false
    }

    /**
     * Runs from the 15000 ms check in startInit. Nothing in this class moves state 4 back to idle,
     * and listeners are kept, so a later onInitialized still overwrites the state and calls them
     * again.
     */
    open fun onInitializeTimeout() {
        state = 4
        errorMessage = "canceled by time out"
        Log.e("CAS.AI", "$net Initialization canceled by time out")
        notifyInitListeners()
    }

    /**
     * Get required version of the network dependency.
     */
    abstract fun getRequiredVersion(): String

    @Throws(JSONException::class)
    open fun prepareSettings(info: MediationInfo) {
    }

    /**
     * The format defaults throw NotImplementedError, so callers must treat a throw as an
     * unsupported format.
     */
    @Throws(NotFoundIDException::class, JSONException::class)
    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        throw NotImplementedError("Format not supported")
    }

    @Throws(NotFoundIDException::class, JSONException::class)
    open fun initInterstitial(info: MediationInfo): MediationAgent {
        throw NotImplementedError("Format not supported")
    }

    @Throws(NotFoundIDException::class, JSONException::class)
    open fun initRewarded(info: MediationInfo): MediationAgent {
        throw NotImplementedError("Format not supported")
    }

    /**
     * A null result means the network offers no app open ads.
     */
    open fun initAppOpenAd(
        settings: String,
        manager: CASAppOpen
    ): AppOpenAdAdapter? {
        return null
    }

    open fun onInitSecondProcess(context: Context) {
    }

    /**
     * A null result means no bidding unit for this ad type.
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class, JSONException::class)
    open fun initBidding(
        adType: Int,
        info: MediationInfo,
        size: AdSize?
    ): BiddingUnit? = null

    fun onInitializeDelayed() {
        onInitializeDelayed(500L)
    }

    /**
     * Always reports success with an empty message; only onInitialized can report a failure.
     */
    fun onInitializeDelayed(delay: Long) {
        CASHandler.post(delay, createInitResultTask(true, ""))
    }

    /**
     * The result goes through CASHandler.runOrPost, so it may be applied inline, as the check
     * after initMain in startInit allows for.
     */
    fun onInitialized(success: Boolean, message: String) {
        CASHandler.runOrPost(createInitResultTask(success, message))
    }

    /**
     * A throw from getVerifyError counts as a failure, with its toString as the message. For
     * example, a returned "Missing activity" sets state 5, stores that text and returns false.
     * This path posts no 30000 ms reset.
     */
    internal fun validateBeforeInit(): Boolean {
        val verifyError = try {
            getVerifyError(false)
        } catch (ex: Throwable) {
            ex.toString()
        }
        if (verifyError != null && verifyError.isNotEmpty()) {
            Log.e("CAS.AI", "$net Verification failed: $verifyError")
            state = 5
            errorMessage = verifyError
            return false
        }
        return true
    }

    open fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    /**
     * The change applies only from idle, so it never overwrites an in-progress, timed-out or
     * failed state.
     */
    protected fun skipInitialize() {
        if (state == 1) {
            state = 0
        }
    }

    /**
     * A missing key yields an empty string instead of null.
     */
    fun getMetaData(key: String): String {
        return CASCore.getMetadata(key) ?: ""
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun getConstValue(className: String, constName: String): String {
        val clazz = CASUtilities.findClass(className) ?: return ""
        val field = clazz.getDeclaredField(constName) ?: return ""
        return field[null]?.toString() ?: ""
    }

    /**
     * startInit acts only on an adapter in state 2, so only a start that the lock postponed goes
     * ahead. remove drops one entry, so a name locked twice stays locked until it is unlocked
     * twice.
     */
    fun unlockInitializeNetwork(network: String) {
        AdapterRegistry.networks?.remove(network)
        val adapter = AdapterRegistry.adapters[network]
        adapter?.startInit()
    }

    fun lockInitializeNetwork(network: String) {
        val locked = AdapterRegistry.networks
        if (locked == null) {
            AdapterRegistry.networks = mutableListOf(network)
        } else {
            locked.add(network)
        }
    }

    open fun onDebugModeChanged(debug: Boolean) {
    }

    /**
     * A null override counts as false.
     */
    fun isDemoAdMode(): Boolean {
        return CASCore.testModeOverride == true
    }

    /**
     * True when bit 0 of sessionLimit is clear: 4 gives true, 5 gives false.
     */
    fun isAvoidAndroid8ANRAllowed(): Boolean {
        return (CASCore.sessionLimit and 1) != 1
    }

    fun getUserID(): String {
        return CASCore.appId
    }

    fun getSettings(): AdsSettings {
        return CAS.settings
    }

    fun getContextService(): ContextService {
        return CASCore.getContextService()
    }

    fun getRemoteField(
        adType: Int,
        size: AdSize?,
        smallWaterfall: Boolean,
        highFloor: Boolean
    ): String {
        return MediationSettings().bidKey(adType, size, smallWaterfall, highFloor)
    }

    fun getPrivacySettings(): MediationPrivacy {
        return CASCore.settingsStore
    }

    open fun getNetworkClass(): KClass<out Any> {
        return NetworkAdapterResult::class
    }

    fun warning(message: String) {
        Log.println(Log.WARN, "CAS.AI", "$net $message")
    }

    fun log(message: String) {
        if (CASCore.isDebugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$net $message")
        }
    }

    internal fun initialize(
        configInitListener: MediationInitListener? = null
    ) {
        when {
            // isInitialized is open, so a subclass reporting ready forces state to 0 whatever
            // value it held.
            isInitialized() -> {
                state = 0
                configInitListener?.onMediationInitialized(this)
            }
            // A caller arriving during init just joins the queue and hears the shared result.
            state == 2 -> {
                addInitListener(configInitListener)
            }
            // The listener is called with the adapter still in state 4 or 5, so no retry starts
            // here.
            state == 4
                    || state == 5 -> {
                configInitListener?.onMediationInitialized(this)
            }
            // The listener is queued before startInit because a throw from initMain notifies the
            // queue synchronously.
            validateBeforeInit() -> {
                addInitListener(configInitListener)
                state = 2
                startInit()
            }
            // Verification failure leaves state 5 and replies with it.
            else -> configInitListener?.onMediationInitialized(this)
        }
    }

    /**
     * Null listeners are ignored, and one already queued (by equals among live entries) is not
     * added twice.
     */
    private fun addInitListener(configInitListener: MediationInitListener?) {
        if (configInitListener == null) return
        val newListener = WeakReference(configInitListener)
        val listener = initListeners
        if (listener != null) {
            for (reference in listener) {
                val data = reference.get() ?: continue
                if (data.equals(configInitListener)) return
            }
            initListeners?.add(newListener)
        } else {
            initListeners = mutableListOf(newListener)
        }
    }

    /**
     * The state guard makes repeat calls from unlockInitializeNetwork and the Activity retry do
     * nothing once a result has moved the state on.
     */
    private fun startInit() {
        if (state != 2) return
        val locked = AdapterRegistry.networks
        // The adapter stays in state 2 with its listeners queued and no timeout set until an
        // unlock resumes it.
        if (locked != null && locked.contains(net)) {
            if (CASCore.isDebugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$net Delayed init cause by locked another network")
            }
            return
        }
        if (CASCore.isDebugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI", "$net Begin init with " +
                        "B[${adTypeECPM[0]}] " +
                        "I[${adTypeECPM[1]}] " +
                        "R[${adTypeECPM[2]}]"
            )
        }
        try {
            initMain()
            // The timeout is scheduled only if initMain did not already settle the state.
            if (!isInitialized() && state == 2) {
                CASHandler.post(15000L) {
                    try {
                        // The check runs again because a result may land during the 15000 ms wait.
                        if (!isInitialized() && state == 2) {
                            onInitializeTimeout()
                        }
                    } catch (ex: Throwable) {
                        Log.e("CAS.AI", "$net Initialization timeout error: ${ex.javaClass.name}", ex)
                    }
                }
            }
        } catch (activityNotFound: ActivityNotFoundException) {
            if (CASCore.isDebugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$net Delayed init cause Activity not found")
            }
            val task = Runnable {
                startInit()
            }
            if (!CASCore.runOrQueue(task)) {
                CASHandler.post(2000L, task)
            }
        } catch (ex: Throwable) {
            // Missing-class errors get a fixed message with no stack trace, and other throws are
            // logged. No reset is posted, and listeners hear once before the queue is cleared.
            state = 5
            errorMessage = if (ex is NoClassDefFoundError || ex is ClassNotFoundException) {
                "SDK Not Found"
            } else {
                Log.e("CAS.AI", "$net Initialization failed: ${ex.javaClass.name}", ex)
                ex.message
            }
            notifyInitListeners()
            initListeners = null
        }
    }

    open fun isInitialized(): Boolean {
        return state == 0
    }

    private fun createInitResultTask(success: Boolean, error: String): Runnable {
        return Runnable {
            notifyInitResult(success, error)
        }
    }

    /**
     * On success the message only appears in the debug log and the stored error is cleared.
     */
    private fun notifyInitResult(success: Boolean, errorMessage: String) {
        if (success) {
            if (CASCore.isDebugMode) {
                Log.println(
                    Log.DEBUG, "CAS.AI", "$net Initialization successes " +
                            errorMessage
                )
            }
            state = 0
            this.errorMessage = null
        } else {
            Log.e("CAS.AI", "$net Initialization failed: $errorMessage")
            state = 5
            this.errorMessage = errorMessage
            // Reset the error state after 30 seconds so initialization can be tried again
            CASHandler.post(30000L) {
                // This check leaves alone any state set during the wait, such as a later success
                // that already moved it to 0.
                if (state == 5) {
                    state = 1
                    this@MediationAdapter.errorMessage = null
                    if (CASCore.isDebugMode) {
                        Log.println(Log.DEBUG, "CAS.AI", "$net Initialization restored")
                    }
                }
            }
        }
        notifyInitListeners()
        // After a failure the queue is kept, so a later result calls the same listeners again.
        if (success) {
            initListeners = null
        }
    }

    /**
     * Listeners are called in queue order, and collected references are skipped.
     */
    private fun notifyInitListeners() {
        val listeners = initListeners ?: return
        for (reference in listeners) {
            val listener = reference.get() ?: continue
            listener.onMediationInitialized(this)
        }
    }
}
