/*
 * Manages one set of ads (interstitial, rewarded and a banner queue per size) from startup to
 * ready. Public calls are wrapped as ManagerTask action codes and passed to CASHandler, which runs
 * them or posts them for later. Initialization picks test data or remote or cached CasSettings and
 * ends in completeInitialization. completeInitialization rebuilds every ad manager from the final
 * settings and eCPM arrays, then notifies and clears the init listeners. Until then the managers
 * run on a default CasSettings with empty eCPM arrays.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.content.Context
import android.util.Log
import lorveno.BannerPresenter
import lorveno.FullscreenPresenter
import ads.integration.CasSettings
import logging.buildMessage
import ads.integration.RemoteConfigLoader
import ads.mediation.AdRequestManager
import ads.mediation.BannerQueue
import com.velvovik.basement.CASEvent
import com.velvovik.basement.CASHandler
import com.velvovik.sdk.AdCallback
import com.velvovik.sdk.AdLoadCallback
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdStatusListener
import com.velvovik.sdk.AdType
import com.velvovik.sdk.AdTypeFlags
import com.velvovik.sdk.CAS
import com.velvovik.sdk.InitialConfiguration
import com.velvovik.sdk.InitializationListener
import com.velvovik.sdk.LastPageAdContent
import com.velvovik.sdk.MediationManager
import com.velvovik.sdk.mediation.MediationInternalEvents
import com.velvovik.sdk.mediation.MediationUnit
import com.google.gson.Gson
import session.AdsCore
import session.ReturnAdTrigger
import session.SettingsCache
import session.AdapterRegistry
import session.saveBannerSize
import session.saveUsedFormats
import java.util.concurrent.Callable

internal class MediationManagerImpl(builder: ManagerBuilderImpl) : MediationManager,
    MediationInternalEvents {

    private val managerId = builder.managerId

    /**
     * Bit mask of enabled AdType flags; changed only through setTypeEnabled.
     */
    private var enabledFlags = builder.adTypeFlags

    /**
     * Starts as defaults and is replaced or merged during initialize and onSettingsUpdated;
     * managers only see the final settings after completeInitialization.
     */
    var settings: CasSettings = CasSettings()
        private set

    /**
     * Built from the default settings above with an empty eCPM array; completeInitialization swaps
     * it for an updateWith copy, so callers must not keep an old reference.
     */
    var interstitialManager = AdRequestManager(
        AdType.Interstitial, settings, FloatArray(0), null
    )
        private set
    var rewardedManager = AdRequestManager(AdType.Rewarded, settings, FloatArray(0), null)
        private set
    /**
     * Holds at most one BannerQueue per AdSize, created on the first attachBanner for that size
     * and replaced by copies in completeInitialization.
     */
    private var bannerQueues = HashMap<AdSize, BannerQueue>()

    val initEvents = CASEvent<InitializationListener>()
    private val adLoadEvents = CASEvent<AdLoadCallback>()
    private val statusEvents = CASEvent<AdStatusListener>()

    var isInitialized = false
        private set

    /**
     * Runs after the property initializers, so both managers already exist when they are linked
     * back to this instance; initialization itself is posted as a task, not run in the
     * constructor.
     */
    init {
        builder.completionListener?.let { initEvents.add(it) }
        interstitialManager.setInternalAdManager(this)
        rewardedManager.setInternalAdManager(this)
        AdsCore.registerManager(this)
        CASHandler.post(ManagerTask(Initialize, builder))
    }

    override val managerID get() = managerId

    override val onAdLoadEvent get() = adLoadEvents

    override val onStatusChanged get() = statusEvents

    override val isFullscreenAdVisible get() = FullscreenPresenter.isShowing()

    override val isDemoAdMode get() = AdsCore.testModeOverride == true

    override fun isEnabled(type: AdType?): Boolean {
        // Both flag bits must be set in the mask; e.g. mask 0b101 and a flag of 0b100 give 0b100,
        // which equals the flag, so the result is true. A null type is always disabled.
        return type != null && enabledFlags and type.toFlag() == type.toFlag()
    }

    override fun setEnabled(type: AdType?, enabled: Boolean) {
        if (AdsCore.isDebugMode) Log.v(
            TAG,
            "Set enabled processing by user of type $type to $enabled"
        )
        CASHandler.runOrPost(ManagerTask(SetEnabled, type, enabled))
    }

    /**
     * Needs both the shared fullscreen interval to have passed and a loaded interstitial; rewarded
     * readiness does not check the interval.
     */
    override val isInterstitialReady get() = FullscreenPresenter.isIntervalPassed() && interstitialManager.isAdReady

    override fun loadInterstitial() {
        CASHandler.runOrPost(ManagerTask(LoadInter))
    }

    override fun showInterstitial(activity: Activity?, callback: AdCallback?) {
        CASHandler.runOrPost(ManagerTask(ShowInter, activity, callback))
    }

    override val isRewardedAdReady get() = rewardedManager.isAdReady

    override fun loadRewardedAd() {
        CASHandler.runOrPost(ManagerTask(LoadReward))
    }

    override fun showRewardedAd(activity: Activity?, callback: AdCallback?) {
        CASHandler.runOrPost(ManagerTask(ShowReward, activity, callback))
    }

    override fun skipNextAppReturnAds() {
        CASHandler.runOrPost(ManagerTask(SkipNextReturnAd))
    }

    override fun enableAppReturnAds(callback: AdCallback?) {
        CASHandler.runOrPost(ManagerTask(SetReturnAdCallback, callback))
    }

    override fun disableAppReturnAds() {
        CASHandler.runOrPost(ManagerTask(RemoveAllReturnAds))
    }

    override fun setHandler(
        handler: MediationInternalEvents.Handler?,
        type: AdType,
        size: AdSize?
    ) {
        // For Banner the size picks the queue; with a null size or no queue for it, the handler is
        // silently not attached.
        getAdManager(type, size)?.attachEventsHandler(handler)
    }

    @Deprecated("Will be removed in the future")
    override fun getInternalRef(type: AdType?, bidding: Boolean, size: AdSize?): Any? {
        // A null type returns null at once; otherwise the result is a Pair of the units'
        // networkInfo values, in the same order as the units list.
        val units = getData(type ?: return null, bidding, size)
        if (units != null) {
            val owners = ArrayList<Any?>(units.size)
            for (unit in units) {
                owners.add(unit.networkInfo)
            }
            return Pair(owners, units)
        }
        return null
    }

    override fun getData(type: AdType, bidding: Boolean, size: AdSize?): List<MediationUnit>? {
        val manager = getAdManager(type, size)
        if (manager != null) {
            // toList copies the units, so the caller gets a snapshot that later changes to the
            // manager's units do not touch.
            return if (bidding) {
                manager.getBiddingManager().getUnits().toList()
            } else {
                manager.getWaterfallManager().getUnits().toList()
            }
        }
        return null
    }

    override var lastPageAdContent: LastPageAdContent? = null
        set(content) {
        var newContent = content
        // Content with an empty destination URL is logged and stored as null, which also clears
        // any content set before.
        if (newContent != null && newContent.destinationURL.isEmpty()) {
            Log.e(
                TAG,
                "Last Page Ad should always have a non-empty destination URL. Please fill ad fields and try again to apply the content."
            )
            newContent = null
        }
        field = newContent
    }

    /** RemoteConfigLoader found no connection: listeners hear it and stay registered. */
    fun onConnectionDenied() = CASHandler.main(ManagerTask(ConnectionDenied))

    fun createConfiguration(error: String?): InitialConfiguration {
        return InitialConfiguration(
            error, this, settings.location,
            settings.consentFlow == 1
        )
    }

    /**
     * One action code plus up to two untyped arguments; each branch in run casts target and value
     * to what that action expects.
     */
    internal inner class ManagerTask : Runnable, Callable<Unit> {
        private var action = 0
        private var target: Any?
        private var value: Any?

        constructor(action: Int) {
            this.action = action
            this.target = null
            this.value = null
        }

        constructor(action: Int, target: Any?) {
            this.action = action
            this.target = target
            this.value = null
        }

        constructor(action: Int, target: Any?, value: Any?) {
            this.action = action
            this.target = target
            this.value = value
        }

        override fun run() {
            when (action) {
                // Casts without a null check, so the Initialize task must always carry the
                // builder.
                Initialize -> initialize(target as ManagerBuilderImpl)
                LoadInter -> {
                    // Resets the load state before loading, so an explicit load call starts fresh
                    // rather than continuing an earlier attempt.
                    interstitialManager.resetLoadState()
                    interstitialManager.startLoading()
                }

                ShowInter -> {
                    val presenter = FullscreenPresenter(interstitialManager, value as? AdCallback)
                    // Only interstitials are checked with canShow here; the rewarded branch shows
                    // without this check.
                    if (presenter.canShow()) {
                        presenter.show(target as? Activity)
                    }
                }

                LoadReward -> {
                    rewardedManager.resetLoadState()
                    rewardedManager.startLoading()
                }

                ShowReward -> {
                    val presenter = FullscreenPresenter(rewardedManager, value as? AdCallback)
                    presenter.show(target as? Activity)
                }

                // value is cast with a plain cast, so SetEnabled tasks must carry a Boolean; a
                // non-AdType target is ignored.
                SetEnabled -> {
                    (target as? AdType)?.let { setTypeEnabled(this@MediationManagerImpl, it, value as Boolean) }
                }

                AttachBanner -> attachBanner(target as BannerViewImpl, value as? BannerPresenter)
                // target is the existing queue's size key and value the size to load; with no
                // queue for that key nothing happens.
                UpdateBannerSize -> bannerQueues[target as AdSize]?.loadMatchingSize(
                    value as AdSize
                )

                ConnectionDenied -> {
                    // Listeners stay registered to receive the final result later
                    val configuration = createConfiguration("No connection")
                    // The next node is read before the callback, so the walk still reaches the
                    // next node if the callback changes this node's link.
                    var node = initEvents.root
                    while (node != null) {
                        val next = node.next
                        try {
                            node.value.onCASInitialized(configuration)
                        } catch (e: Throwable) {
                            Log.e("CAS", "From event", e)
                        }
                        node = next
                    }
                }

                // Re-entry point for completeInitialization after AdsCore.runOrQueue deferred it.
                ProcessComplete -> completeInitialization()
                SetReturnAdCallback -> {
                    // Replaces any trigger already in AdsCore, including one that another manager
                    // set.
                    AdsCore.returnAdTrigger = ReturnAdTrigger(this@MediationManagerImpl, target as AdCallback?)
                }

                SkipNextReturnAd -> {
                    AdsCore.returnAdTrigger?.skipNextReturnAd()
                }

                RemoveAllReturnAds -> {
                    // Clears the shared trigger only if it has no manager or belongs to this
                    // manager, so one manager cannot remove another's return ads.
                    if (AdsCore.returnAdTrigger?.manager == null || AdsCore.returnAdTrigger?.manager == this@MediationManagerImpl) {
                        AdsCore.returnAdTrigger = null
                    }
                }

                else -> {}
            }
        }

        /**
         * Only PerformCallInitResult does anything here. Unlike ConnectionDenied, it clears the
         * listeners after notifying them, so each listener gets the success result at most once.
         */
        override fun call() {
            if (action == PerformCallInitResult) {
                val configuration = createConfiguration(null)
                var node = initEvents.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onCASInitialized(configuration)
                    } catch (e: Throwable) {
                        Log.e("CAS", "From event", e)
                    }
                    node = next
                }
                initEvents.clear()
            }
        }
    }

    fun initialize(builder: ManagerBuilderImpl) {
        // AdsCore must be set up first, because the context service below comes from it.
        AdsCore.init(builder)

        val context = AdsCore.getContextService().context.applicationContext
        // Loaded before the branch so the cached remote copy can still be applied or refreshed
        // after test data is chosen.
        val remote = CasSettings.load(context, this)

        when {
            // Test devices replace provider data with the metadata JSON, if any, and with
            // fabricated eCPMs.
            AdsCore.isTestDevice(context, builder.testAdMode) -> {
                if (AdsCore.isDebugMode) Log.d(TAG, "Apply DEMO ad data for test")
                val data = CasSettings()
                val jsonData = AdsCore.getMetadata("testMediationData")
                if (jsonData != null && jsonData.isNotEmpty()) {
                    // Only providers and the two app ids are taken from the metadata JSON; every
                    // other field stays at its CasSettings default.
                    val manualData = Gson().fromJson(jsonData, CasSettings::class.java)
                    data.providers = manualData.providers
                    data.adMobAppId = manualData.adMobAppId
                    data.applovinAppId = manualData.applovinAppId
                }
                // Test eCPM values descend in provider order
                data.bidEcpm = FloatArray(data.providers.size) {
                    (data.providers.size - it) / 1000.0f
                }
                // All three ad kinds share one array instance.
                data.interEcpm = data.bidEcpm
                data.rewardEcpm = data.bidEcpm
                settings = data

                // Demo data is always current, so the ad managers build their networks from it.
                data.outdated = true
                // Goes through the property setter, so the URL check above applies to this content
                // too.
                if (lastPageAdContent == null) {
                    lastPageAdContent = (
                        LastPageAdContent(
                            "CAS.AI Test Ad",
                            "Nice job! You're displaying test ad from CAS.AI.",
                            "https://sdk.example",
                            "https://media.example/data/cas_bg.jpg",
                            "https://sdk.example/land/img/mediation/test/round-logo.png"
                        )
                    )
                }
                // An id without a dot ends setup here without any remote settings; ids with a dot
                // go on to the cached or remote path below.
                if (!managerId.contains('.')) {
                    onSettingsUpdated(null)
                    return
                }
            }

            else -> settings = remote
        }
        // A true outdated flag on the loaded copy means the cache is used as is; otherwise
        // RemoteConfigLoader fetches new settings and reports back to this manager.
        if (remote.outdated) {
            if (AdsCore.isDebugMode) Log.d(TAG, "Remote Settings loaded from cache")
            onSettingsUpdated(remote)
        } else {
            if (AdsCore.isDebugMode) Log.d(TAG, "Require update Remote Settings")
            RemoteConfigLoader(
                context,
                this,
                enabledFlags,
                builder.frameworkName,
                builder.frameworkVersion
            ).run()
        }
    }

    /**
     * A null argument skips the merge and only finishes setup with the current settings.
     */
    fun onSettingsUpdated(remote: CasSettings?) {
        if (remote != null) {
            if (AdsCore.isDebugMode) Log.d(TAG, "Update Remote settings success")
            // In demo mode only the listed non-ad fields come from remote; providers, app ids and
            // eCPM arrays stay as the test data set them.
            if (isDemoAdMode) {
                // Keep test ad data, take the remaining settings from remote
                settings.apply {
                    privacy = remote.privacy
                    interDelay = remote.interDelay
                    bannerRefresh = remote.bannerRefresh
                    appName = remote.appName
                    location = remote.location
                    privacyPref = remote.privacyPref
                    userCountry = remote.userCountry
                    userIp = remote.userIp
                    sdkVersion = remote.sdkVersion
                }
            } else {
                settings = remote
            }
        }
        AdsCore.applyManager(this)
        // Must follow applyManager so AdsCore sees the final settings before the managers are
        // rebuilt from them.
        completeInitialization()
    }

    fun attachBanner(completer: BannerViewImpl, presenter: BannerPresenter?) {
        val queue = bannerQueues[completer.size]
        if (queue != null) {
            // Later banners of an already known size wait in the existing queue.
            queue.addToQueue(completer, presenter)
            return
        }
        // Before initialization a new queue gets no bid eCPMs; completeInitialization later copies
        // it with settings.bidEcpm.
        val bids = if (isInitialized) settings.bidEcpm else FloatArray(0)
        val newQueue = BannerQueue(AdType.Banner, settings, bids, completer.size)
        newQueue.setInternalAdManager(this)
        // Saved only when a size gets its first queue.
        AdsCore.getPreferences().saveBannerSize(completer.size)
        bannerQueues[completer.size] = newQueue
        newQueue.addToQueue(completer, presenter)
    }

    fun getAdManager(type: AdType, size: AdSize?): AdRequestManager? {
        return when (type) {
            AdType.Interstitial -> interstitialManager
            AdType.Rewarded -> rewardedManager
            AdType.Banner -> size?.let { bannerQueues[it] }
            else -> null
        }
    }


    fun completeInitialization() {
        // When runOrQueue returns true the ProcessComplete task has been handed off, and this call
        // stops; that task calls back into this method later.
        if (AdsCore.runOrQueue(ManagerTask(ProcessComplete))) {
            return
        }

        if (isDemoAdMode) {
            Log.e(
                TAG, buildMessage("Initialization complete in TEST AD MODE by CAS version: ")
                    .append(CAS.SDKVersion).append(" for enabled placements: ")
                    .append(enabledFlags.toString(2))
                    .append("\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\nMake sure you replace these test ad mode to FALSE before publishing your app.\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
                    .toString()
            )
        } else {
            Log.d(
                TAG, buildMessage("Initialization complete with id: ").append(managerId)
                    .append(" by CAS version: ").append(CAS.SDKVersion)
                    .append(" for enabled placements: ").append(enabledFlags.toString(2))
                    .append(" in ").append(settings.location).toString()
            )
        }

        // Settings are saved and adapters prepared before the managers are rebuilt, so the new
        // managers start with adapters ready.
        SettingsCache.saveSettings(settings, this)
        AdapterRegistry.prepare(settings)

        // Set before the banner copies, so attachBanner calls from now on pass real bid eCPMs to
        // new queues.
        isInitialized = true
        // Builds a fresh map rather than editing bannerQueues while iterating it; each copy gets
        // the final settings and bids.
        val newBanner = HashMap<AdSize, BannerQueue>(bannerQueues.size)
        bannerQueues.forEach { (size, manager) ->
            newBanner[size] = manager.createCopy(settings, settings.bidEcpm)
        }
        bannerQueues = newBanner
        interstitialManager = interstitialManager.updateWith(settings, settings.interEcpm)
        rewardedManager = rewardedManager.updateWith(settings, settings.rewardEcpm)

        // Listeners are called only if any are registered; none are called here when the list is
        // empty.
        if (initEvents.root != null) {
            CASHandler.awaitMain(0L, ManagerTask(PerformCallInitResult))
        }
    }

    companion object {
        private const val TAG = "CAS.AI"
        private fun setTypeEnabled(
            manager: MediationManagerImpl, type: AdType, enabled: Boolean
        ) {
            // Enabling ORs the flag in and disabling ANDs with its inverse, so only that bit
            // changes; e.g. 0b111 with flag 0b010 disabled gives 0b101.
            val flag = type.toFlag()
            if (enabled) {
                manager.enabledFlags = manager.enabledFlags or flag
                // Only enabling saves the mask to preferences; disabling changes it in memory
                // only.
                AdsCore.getPreferences().saveUsedFormats(manager.enabledFlags)
                // Re-enabling retries loading for that kind; for banners every size's queue
                // retries.
                when (flag) {
                    AdTypeFlags.Interstitial -> {
                        manager.interstitialManager.retryLoad()
                    }

                    AdTypeFlags.Rewarded -> {
                        manager.rewardedManager.retryLoad()
                    }

                    AdTypeFlags.Banner -> {
                        manager.bannerQueues.forEach { (_, queue) -> queue.retryLoad() }
                    }
                }
            } else {
                manager.enabledFlags = manager.enabledFlags and flag.inv()
            }
        }

        /**
         * Action codes for ManagerTask; each must be unique, since run and call dispatch on this
         * value alone.
         */
        private const val Initialize = 1
        private const val ProcessComplete = 19
        private const val PerformCallInitResult = 15
        private const val SetEnabled = 7

        private const val LoadInter = 2
        private const val ShowInter = 4
        private const val LoadReward = 3
        private const val ShowReward = 5

        private const val SetReturnAdCallback = 16
        private const val SkipNextReturnAd = 18
        private const val RemoveAllReturnAds = 17

        private const val UpdateBannerSize = 8
        /**
         * Internal rather than private, so code outside the companion in this module can build
         * AttachBanner tasks.
         */
        internal const val AttachBanner = 11

        private const val ConnectionDenied = 20
    }
}
