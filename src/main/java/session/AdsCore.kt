/*
 * A single shared object that holds the ad session state: the context service, lifecycle and
 * consent services, stored impression counters, test-device detection and a queue of deferred
 * actions. init copies builder data, restores impression depth and revenue from preferences and
 * starts network tracking once. applyManager then passes a manager's remote settings to device
 * info, global settings, analytics, the privacy store and consent. runOrQueue and
 * flushPendingActions both depend on isAdsDisabled, so actions queued while the app is paused or
 * consent is showing run on a later flush.
 */
package session

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.velvovik.basement.CASEvent
import com.velvovik.basement.CASHandler
import com.velvovik.internal.consent.ConsentController
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.internal.impl.ManagerBuilderImpl
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.sdk.CAS
import com.velvovik.sdk.mediation.ContextService
import com.squareup.picasso.Picasso
import lorveno.FullscreenPresenter
import ads.integration.runPendingEvents
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToLong
import okhttp3.OkHttpClient
import logging.Logger
import logging.buildMessage

object AdsCore {

    /**
     * Only markReady sets this, and nothing shown resets it.
     */
    private var ready = false

    private var debugMode = false

    var isTestModeActive = false
        private set

    /**
     * Holds the first decision made by isTestDevice, and later calls return it unchanged.
     */
    var testModeOverride: Boolean? = null
        private set

    internal var returnAdTrigger: ReturnAdTrigger? = null

    var impressionDepth = 0
        private set

    /**
     * A running total in millionths of a revenue unit, so 0.0025 is stored as 2500.
     */
    var impressionRevenue = 0L
        private set

    /**
     * Taken from settings.cancelNetLvl only when that value is positive.
     */
    var sessionLimit = 0
        private set

    private var picasso: Picasso? = null

    private var contextService: ContextService = CurrentActivityProvider(null, null)

    var networkState: NetworkState = NetworkStateStub(null)
        private set

    /**
     * English symbols keep the decimal point as a dot on every device locale; "#.#" drops trailing
     * zeros (1.50 becomes "1.5"), and six fraction digits match the micro-unit total.
     */
    val revenueFormat = DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).also {
        it.maximumFractionDigits = 6
    }

    val isReady: Boolean
        get() = ready

    val isDebugMode: Boolean
        get() = debugMode

    var appId = ""
        private set

    /**
     * True while the app is paused or the consent dialog is showing; runOrQueue queues actions and
     * flushPendingActions holds them while this is true.
     */
    val isAdsDisabled: Boolean
        get() = lifecycleTracker.isAppPaused ||
                consentManager.isShowing

    /**
     * Weak references keep the registry from holding managers alive, so getManager returns null
     * once a manager has been collected.
     */
    private val managers = ConcurrentHashMap<String, WeakReference<MediationManagerImpl>>()
    /**
     * Filled by runOrQueue while ads are disabled and drained by flushPendingActions.
     */
    private val actions = CASEvent<Runnable>()
    private val metadata = ConcurrentHashMap<String, String>()

    // ── Service references ──

    internal val lifecycleTracker = ActivityTracker()
    internal val analytics = AdAnalytics()
    internal val consentManager = ConsentController()
    val settingsStore = PrivacySettings()
    val deviceInfo = DeviceInfo()
    val httpClient = OkHttpClient()

    // ── Lifecycle ──

    fun setDebugMode(enabled: Boolean) {
        // Setting the same value again neither logs nor posts a reset.
        if (debugMode == enabled) return
        Log.w("CAS.AI", "Debug mode changed to $enabled")
        debugMode = enabled
        // Posted to CASHandler instead of being called inline.
        CASHandler.post(::resetDebugState)
    }

    fun markReady() {
        ready = true
    }

    fun disableDebug() {
        // Unlike setDebugMode, this does not post resetDebugState.
        debugMode = false
    }

    private fun resetDebugState() {
        AdapterRegistry.notifyDebugMode()
    }

    // ── Context and system services ──

    fun getContextService(): ContextService = contextService

    fun setContextService(service: ContextService) {
        if (service == contextService) return
        // While the current service has no context, the tracker is registered with the new
        // application. Otherwise the old service, if it is an observer, is removed from the
        // tracker listeners so it stops receiving events.
        if (contextService.contextOrNull == null) {
            service.application.registerActivityLifecycleCallbacks(lifecycleTracker)
        } else {
            val current = contextService
            if (current is ActivityObserver) {
                lifecycleTracker.listeners.remove(current)
            }
        }
        contextService = service
        if (service is ActivityObserver) {
            lifecycleTracker.listeners.add(service)
        }
    }

    fun getPicasso(): Picasso {
        // Built on the first call from the application context and reused after that.
        var instance = picasso
        if (instance == null) {
            instance = Picasso.Builder(contextService.context.applicationContext).build()
            picasso = instance
        }
        return instance
    }

    fun getPreferences(): SharedPreferences = contextService.context.getPrefs()

    // ── Ad state and settings ──

    fun flushPendingActions() {
        // While ads are disabled, queued actions stay in the queue for a later call.
        if (!isAdsDisabled) {
            runPendingEvents(actions)
        }
    }

    fun initContext(context: Context) {
        // Only the first context counts, and later calls do nothing once one is set.
        if (contextService.contextOrNull != null) return
        if (context is Activity) {
            setContextService(CurrentActivityProvider(context.application, context))
        } else {
            val appContext = context.applicationContext
            // The application is null when applicationContext is not an Application.
            val application = if (appContext is Application) appContext else null
            setContextService(CurrentActivityProvider(application, null))
        }
    }

    internal fun applyManager(manager: MediationManagerImpl) {
        val settings = manager.settings

        val cancelNetLvl = settings.cancelNetLvl
        // A zero or negative value leaves the earlier limit in place.
        if (cancelNetLvl > 0) sessionLimit = cancelNetLvl

        val context = contextService.context
        deviceInfo.applyRemoteData(context, settings, manager.managerID)
        (CAS.settings as AdsSettingsImpl).applyRemoteSettings(context, settings)

        analytics.applyConfig(settings)
        settingsStore.applyServerData(settings)
        // Consent is shown only after every service above has received the remote settings.
        consentManager.showIfEnabled()
    }

    internal fun init(builder: ManagerBuilderImpl) {
        // An empty userId keeps the earlier appId.
        if (builder.userId.isNotEmpty()) appId = builder.userId
        if (builder.mediationExtras.isNotEmpty()) {
            for ((key, value) in builder.mediationExtras) {
                metadata[key] = value
            }
        }

        // This must run before the context is read below, so that the builder's service supplies
        // it.
        builder.contextService?.let { setContextService(it) }

        val context = contextService.context

        // Read persisted ad impression state
        try {
            val prefs = context.getPrefs()
            val editor = prefs.edit()
            // The current in-memory values act as defaults, so a first run keeps 0.
            impressionDepth = prefs.getInt("prefs_impression_depth", impressionDepth)
            impressionRevenue = prefs.getLong("prefs_impression_revenue", impressionRevenue)
            settingsStore.syncWithPrefs(prefs, editor)
            // One editor is shared with syncWithPrefs and written once, asynchronously, by apply.
            editor.apply()
        } catch (t: Throwable) {
            Logger.logError(t, buildMessage("Edit CAS Prefs failed", ": "), "CAS.AI", t)
        }

        // Start network state tracking once
        if (networkState.handler == null) {
            try {
                networkState = NetworkStateManager(context, CASHandler.handler)
            } catch (t: Throwable) {
                Logger.logError(t, buildMessage("NetworkStateManager", ": "), "CAS.AI", t)
            }
        }

        AdapterRegistry.load()
        consentManager.updateFlow(builder.consentFlow)
    }

    fun getMetadata(key: String): String? {
        try {
            return metadata[key]
        } catch (t: Throwable) {
            Logger.logError(t, buildMessage("Get CAS Metadata", ": "), "CAS.AI", t)
        }
        return null
    }

    fun isTestDevice(context: Context, bypass: Boolean): Boolean {
        // The first call fixes the result, and later calls ignore bypass.
        testModeOverride?.let { return it }
        testModeOverride = bypass
        if (bypass) {
            return true
        }

        val id = deviceInfo.getAndroidId(context)
        if (id == null) {
            return false
        }

        // A match with any configured test ID turns on both the cached result and
        // isTestModeActive.
        for (deviceId in CAS.settings.testDeviceIDs) {
            if (id == deviceId) {
                Log.w("CAS.AI", "Test ads mode is activated because your device is listed for testing.")
                testModeOverride = true
                isTestModeActive = true
                break
            }
        }

        // Not null here, because it was assigned above.
        if (!testModeOverride!!) {
            Log.i("CAS", deviceInfo.testDeviceHint)
            return false
        }
        return true
    }

    // ── Manager ──

    internal fun getManager(id: String): MediationManagerImpl? = managers[id]?.get()

    fun recordImpression(context: Context, revenue: Double) {
        try {
            val editor = context.getPrefs().edit()
            // The depth is pre-incremented, so the stored value is the new count. Revenue of
            // 0.0012 adds 1200 and is saved only when positive.
            editor.putInt("prefs_impression_depth", ++impressionDepth)
            if (revenue > 0.0) {
                impressionRevenue += (revenue * 1e6).roundToLong()
                editor.putLong("prefs_impression_revenue", impressionRevenue)
            }
            editor.apply()
        } catch (t: Throwable) {
            Logger.logError(t, buildMessage("Edit CAS Prefs failed", ": "), "CAS.AI", t)
        }
    }

    internal fun registerManager(manager: MediationManagerImpl) {
        // The latest manager becomes CAS.manager, and a repeated ID replaces the earlier entry.
        CAS.manager = manager
        managers[manager.managerID] = WeakReference(manager)
    }

    // ── Deferred actions ──

    fun runOrQueue(action: Runnable): Boolean {
        if (!isAdsDisabled) {
            // While the network is pending, the action joins the current presenter's callbacks;
            // with no presenter the result is false.
            if (networkState.isPending()) {
                val presenter = FullscreenPresenter.currentPresenter

                val pending = presenter?.callbacks ?: return false
                pending.add(action)
                return true
            }
            // Nothing blocks: false unless the action waits for a connection, so the caller runs it.
            return networkState.runWhenReady(action)
        } else {
            // Held until flushPendingActions runs while ads are enabled.
            actions.add(action)
        }
        return true
    }
}
