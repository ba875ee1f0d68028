/*
 * Holds the SDK's ad settings. Some values live in local backing fields where -1 or null means
 * "not set", while privacy values go to AdsCore.settingsStore and mute state goes to
 * AdapterRegistry. applyRemoteSettings merges three sources for each local value: a remote value
 * wins, otherwise a value set in code is written to preferences, otherwise the saved preference is
 * restored if the prefs version check passes. Values set in code must be assigned before
 * applyRemoteSettings runs, or they are neither persisted nor protected from being restored.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.util.Log
import lorveno.FullscreenPresenter
import ads.integration.CasSettings
import com.velvovik.sdk.AdsSettings
import com.velvovik.sdk.Audience
import com.velvovik.sdk.CCPAStatus
import com.velvovik.sdk.ConsentStatus
import com.velvovik.sdk.LoadingManagerMode
import session.AdapterRegistry
import session.AdsCore
import session.checkPrefsVersion
import session.getPrefs

internal class AdsSettingsImpl : AdsSettings {

    /**
     * Accepted only while AdsCore.testModeOverride is null; later assignments are dropped with an
     * error log.
     */
    private var _testDeviceIDs: Set<String> = HashSet()
    /**
     * -1 means unset for these three ints; the getters map it to defaults, and applyRemoteSettings
     * uses it to choose between persisting and restoring.
     */
    private var _loadingMode = -1
    private var _interstitialInterval = -1
    private var _bannerRefreshInterval = -1
    /**
     * null means never set, which lets applyRemoteSettings tell "unset" apart from an explicit
     * false.
     */
    private var _allowInterstitialAdsWhenVideoCostAreLower: Boolean? = null
    private var _mutedAdSounds = false
    private var _analyticsCollectionEnabled = false

    override var testDeviceIDs: Set<String>
        get() = _testDeviceIDs
        set(value) {
        if (AdsCore.testModeOverride == null) {
            _testDeviceIDs = value
        } else {
            Log.e("CAS.AI", "Test device IDs cannot be applied after initialization MediationManager!")
        }
    }

    override var debugMode: Boolean
        get() = AdsCore.isDebugMode
        set(enabled) = AdsCore.setDebugMode(enabled)

    override var loadingMode: Int
        get() = if (_loadingMode < 0) LoadingManagerMode.Optimal else _loadingMode
        set(loadingMode) {
        this._loadingMode = loadingMode
    }

    @Deprecated("No longer in use")
    override var analyticsCollectionEnabled: Boolean
        get() = _analyticsCollectionEnabled
        set(enabled) {
        _analyticsCollectionEnabled = enabled
    }

    override var interstitialInterval: Int
        get() = if (_interstitialInterval < 0) 0 else _interstitialInterval
        set(interval) {
        // Clamps zero and negatives to 0, so after any assignment the field is no longer -1; for
        // example, set(-5) stores 0, and applyRemoteSettings then persists 0.
        _interstitialInterval = if (interval <= 0) 0 else interval
    }

    /**
     * The getter returns true for null or true, and false only after an explicit false.
     */
    override var allowInterstitialAdsWhenVideoCostAreLower: Boolean
        set(allow) {
        _allowInterstitialAdsWhenVideoCostAreLower = allow
    }

        get() =
        _allowInterstitialAdsWhenVideoCostAreLower != false

    override fun restartInterstitialInterval() {
        // Resets the shared FullscreenPresenter.lastShownTime to the current epoch milliseconds.
        FullscreenPresenter.lastShownTime.set(System.currentTimeMillis())
    }

    override var bannerRefreshInterval: Int
        get() =
        if (_bannerRefreshInterval < 0) 30 else _bannerRefreshInterval
        set(seconds) {
        _bannerRefreshInterval = if (seconds <= 0) 0 else seconds
    }

    override var userConsent: Int
        get() = AdsCore.settingsStore.gdpr
        set(consent) {
        if (AdsCore.isDebugMode) Log.d(
            "CAS.AI", "GDPR User consent ${when(consent){
                ConsentStatus.ACCEPTED -> "accepted"
                ConsentStatus.DENIED -> "denied"
                else -> "undefined"
            }}")
        // The in-memory value is updated first and then saved under "privacy_gdpr"; the log
        // appears only in debug mode.
        AdsCore.settingsStore.gdpr = consent
        AdsCore.settingsStore.savePrefInt("privacy_gdpr", consent)
    }

    override var ccpaStatus: Int
        get() = AdsCore.settingsStore.ccpa
        set(status) {
        if (AdsCore.isDebugMode) Log.d(
            "CAS.AI", "CCPA User opt ${when(status){
                CCPAStatus.OPT_OUT_SALE -> "OUT sale"
                CCPAStatus.OPT_IN_SALE -> "IN sale"
                else -> "undefined"
            }}")
        AdsCore.settingsStore.ccpa = status
        AdsCore.settingsStore.savePrefInt("privacy_ccpa", status)
    }

    override var taggedAudience: Int
        get() = AdsCore.settingsStore.coppa
        set(audience) {
        if (AdsCore.isDebugMode) Log.d(
            "CAS.AI", "User data privacy set tagged for ${when(audience){
                Audience.CHILDREN -> "Children"
                Audience.NOT_CHILDREN -> "NOT Children"
                else -> "Undefined"
            }} audience")
        // This setter makes no savePrefInt call, unlike the GDPR and CCPA setters.
        AdsCore.settingsStore.coppa = audience
    }

    override var mutedAdSounds: Boolean
        get() = _mutedAdSounds
        set(mute) {
        // Only a real change reaches AdapterRegistry, so repeated calls with the same value have
        // no effect.
        if (_mutedAdSounds != mute) {
            _mutedAdSounds = mute
            if (AdsCore.isDebugMode) Log.d("CAS.AI", "Mute ad changed to $mute")
            AdapterRegistry.setMuted(mute)
        }
    }

    /**
     * Applies values from remote settings; otherwise stores the local values
     * or restores them from preferences.
     */
    fun applyRemoteSettings(context: Context, data: CasSettings) {
        try {
            val sharedPreferences = context.getPrefs()
            val editor = sharedPreferences.edit()
            // prefsOK gates every restore from preferences, while writes of values set in code
            // happen regardless.
            val prefsOK = editor.checkPrefsVersion(sharedPreferences)

            // A remote value of 0 or more goes through the clamping setter; otherwise a value set
            // in code is saved, and only if neither exists is the stored key read back.
            if (data.bannerRefresh > -1) {
                bannerRefreshInterval = data.bannerRefresh
                if (AdsCore.isDebugMode) Log.d(
                    "CAS.AI", "The interval display Banner between load next Ad changed to ${data.bannerRefresh} seconds by Remote Settings")
            } else if (_bannerRefreshInterval > -1) {
                editor.putInt("pref_banner_refresh", _bannerRefreshInterval)
            } else if (prefsOK) {
                // Assigned directly like the interstitial interval, so a missing key stays unset.
                _bannerRefreshInterval = sharedPreferences.getInt("pref_banner_refresh", -1)
            }

            if (data.interDelay > -1) {
                interstitialInterval = data.interDelay
                if (AdsCore.isDebugMode) Log.d(
                    "CAS.AI", "The interval between impressions Interstitial Ad changed to ${data.interDelay} seconds by Remote Settings")
            } else if (_interstitialInterval > -1) {
                editor.putInt("pref_inter_interval", _interstitialInterval)
            } else if (prefsOK) {
                _interstitialInterval = sharedPreferences.getInt("pref_inter_interval", -1)
            }

            if (_loadingMode > -1) {
                editor.putInt("pref_load_mode", _loadingMode)
            } else if (prefsOK) {
                _loadingMode = sharedPreferences.getInt("pref_load_mode", -1)
            }

            // The boolean uses key presence instead of -1; a value set in code is saved, otherwise
            // the preference is read only if the key exists.
            var allowInter = _allowInterstitialAdsWhenVideoCostAreLower
            if (allowInter == null) {
                allowInter = if (sharedPreferences.contains("pref_allow_inter_for_rew"))
                    sharedPreferences.getBoolean("pref_allow_inter_for_rew", false) else null
            } else {
                editor.putBoolean("pref_allow_inter_for_rew", allowInter)
            }
            if (allowInter != null) {
                // When the value was set in code, allowInter already equals the field, so this
                // assignment matters only for a restored value.
                if (prefsOK) _allowInterstitialAdsWhenVideoCostAreLower = allowInter
            }

            // apply() commits all queued puts together, asynchronously.
            editor.apply()
        } catch (ex: Throwable) {
            // Every failure is logged and swallowed, and fields assigned before the failure keep
            // their new values.
            Log.e("CAS.AI", "Edit CAS Prefs failed: ${ex.javaClass.name}", ex)
        }
    }
}
