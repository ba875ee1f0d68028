package com.velvovik.internal.impl

import android.content.Context
import android.util.Log
import lorveno.FullscreenPresenter
import ads.integration.CasSettings
import com.velvovik.sdk.AdsSettings
import session.AdapterRegistry
import session.AdsCore
import session.checkPrefsVersion
import session.getPrefs

internal class AdsSettingsImpl : AdsSettings {

    /**
     * Holds only until initialization; setTestDeviceIDs ignores changes once
     * AdsCore.testModeOverride is set.
     */
    private var testDeviceIDs: Set<String> = HashSet()
    /**
     * -1 marks each interval and mode as unset. The getters then return defaults, and
     * applyRemoteSettings may restore the value from preferences.
     */
    private var loadingMode = -1
    private var interstitialInterval = -1
    private var bannerRefreshInterval = -1
    private var allowInterstitialAdsWhenVideoCostAreLower: Boolean? = null
    private var mutedAdSounds = false
    private var analyticsCollectionEnabled = false

    override fun getTestDeviceIDs() = testDeviceIDs

    override fun setTestDeviceIDs(value: Set<String>) {
        if (AdsCore.testModeOverride == null) {
            testDeviceIDs = value
        } else {
            Log.e("CAS.AI", "Test device IDs cannot be applied after initialization MediationManager!")
        }
    }

    override fun getDebugMode() = AdsCore.isDebugMode

    override fun setDebugMode(enabled: Boolean) = AdsCore.setDebugMode(enabled)

    /**
     * An unset mode reads as 2.
     */
    override fun getLoadingMode() = if (loadingMode < 0) 2 else loadingMode

    override fun setLoadingMode(loadingMode: Int) {
        this.loadingMode = loadingMode
    }

    override fun getAnalyticsCollectionEnabled() = analyticsCollectionEnabled

    override fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        analyticsCollectionEnabled = enabled
    }

    override fun getInterstitialInterval() = if (interstitialInterval < 0) 0 else interstitialInterval

    override fun setInterstitialInterval(interval: Int) {
        // Negative input is stored as 0, never -1, so the setting stays set and
        // applyRemoteSettings persists it.
        interstitialInterval = if (interval <= 0) 0 else interval
    }

    override fun setAllowInterstitialAdsWhenVideoCostAreLower(allow: Boolean) {
        allowInterstitialAdsWhenVideoCostAreLower = allow
    }

    override fun getAllowInterstitialAdsWhenVideoCostAreLower() =
        allowInterstitialAdsWhenVideoCostAreLower != false

    override fun restartInterstitialInterval() {
        // Counts the interstitial interval from now, as if an impression had just happened.
        FullscreenPresenter.lastImpressionTime.set(System.currentTimeMillis())
    }

    /**
     * An unset value reads as 30 seconds.
     */
    override fun getBannerRefreshInterval() =
        if (bannerRefreshInterval < 0) 30 else bannerRefreshInterval

    override fun setBannerRefreshInterval(seconds: Int) {
        bannerRefreshInterval = if (seconds <= 0) 0 else seconds
    }

    override fun getUserConsent() = AdsCore.settingsStore.userConsent

    override fun setUserConsent(consent: Int) {
        if (AdsCore.isDebugMode) Log.d(
            "CAS.AI", "GDPR User consent ${when(consent){
                1 -> "accepted"
                2 -> "denied"
                else -> "undefined"
            }}")
        AdsCore.settingsStore.userConsent = consent
        // Kept in memory and also persisted, unlike the tagged audience, which stays in memory
        // only.
        AdsCore.settingsStore.putInt("privacy_gdpr", consent)
    }

    override fun getCcpaStatus() = AdsCore.settingsStore.ccpaStatus

    override fun setCcpaStatus(status: Int) {
        if (AdsCore.isDebugMode) Log.d(
            "CAS.AI", "CCPA User opt ${when(status){
                1 -> "OUT sale"
                2 -> "IN sale"
                else -> "undefined"
            }}")
        AdsCore.settingsStore.ccpaStatus = status
        AdsCore.settingsStore.putInt("privacy_ccpa", status)
    }

    override fun getTaggedAudience() = AdsCore.settingsStore.taggedAudience

    override fun setTaggedAudience(audience: Int) {
        if (AdsCore.isDebugMode) Log.d(
            "CAS.AI", "User data privacy set tagged for ${when(audience){
                1 -> "Children"
                2 -> "NOT Children"
                else -> "Undefined"
            }} audience")
        AdsCore.settingsStore.taggedAudience = audience
    }

    override fun getMutedAdSounds() = mutedAdSounds

    override fun setMutedAdSounds(mute: Boolean) {
        // Adapters are notified only when the value actually changes.
        if (mutedAdSounds != mute) {
            mutedAdSounds = mute
            if (AdsCore.isDebugMode) Log.d("CAS.AI", "Mute ad changed to $mute")
            AdapterRegistry.setMuted(mute)
        }
    }

    /**
     * Applies values from remote settings; otherwise stores the local values
     * or restores them from preferences.
     */
    fun applyRemoteSettings(context: Context, data: CasSettings) {
        // Any failure is logged. Fields changed before the failure keep their new values, but no
        // preferences are written.
        try {
            val sharedPreferences = context.getPrefs()
            val editor = sharedPreferences.edit()
            val prefsOK = editor.checkPrefsVersion(sharedPreferences)

            // A remote value of 0 or more overrides the local one.
            if (data.bannerRefresh > -1) {
                setBannerRefreshInterval(data.bannerRefresh)
                if (AdsCore.isDebugMode) Log.d(
                    "CAS.AI", "The interval display Banner between load next Ad changed to ${data.bannerRefresh} seconds by Remote Settings")
            } else if (getBannerRefreshInterval() > -1) {
                editor.putInt("pref_banner_refresh", getBannerRefreshInterval())
            } else if (prefsOK) {
                setBannerRefreshInterval(sharedPreferences.getInt("pref_banner_refresh", -1))
            }

            if (data.interDelay > -1) {
                setInterstitialInterval(data.interDelay)
                if (AdsCore.isDebugMode) Log.d(
                    "CAS.AI", "The interval between impressions Interstitial Ad changed to ${data.interDelay} seconds by Remote Settings")
            } else if (interstitialInterval > -1) {
                editor.putInt("pref_inter_interval", interstitialInterval)
            } else if (prefsOK) {
                // Assigned directly, without clamping. A stored -1 leaves the interval unset.
                interstitialInterval = sharedPreferences.getInt("pref_inter_interval", -1)
            }

            // There is no remote value for loading mode. A local value is persisted, otherwise one
            // is restored from preferences.
            if (loadingMode > -1) {
                editor.putInt("pref_load_mode", loadingMode)
            } else if (prefsOK) {
                loadingMode = sharedPreferences.getInt("pref_load_mode", -1)
            }

            var allowInter = allowInterstitialAdsWhenVideoCostAreLower
            if (allowInter == null) {
                // Read only when the key exists, so a missing key leaves the setting unset instead
                // of false.
                allowInter = if (sharedPreferences.contains("pref_allow_inter_for_rew"))
                    sharedPreferences.getBoolean("pref_allow_inter_for_rew", false) else null
            } else {
                editor.putBoolean("pref_allow_inter_for_rew", allowInter)
            }
            if (allowInter != null) {
                // A restored value is applied only when the preferences version check passed.
                if (prefsOK) allowInterstitialAdsWhenVideoCostAreLower = allowInter
            }

            // All puts are written in one batch.
            editor.apply()
        } catch (ex: Throwable) {
            Log.e("CAS.AI", "Edit CAS Prefs failed: ${ex.javaClass.name}", ex)
        }
    }
}
