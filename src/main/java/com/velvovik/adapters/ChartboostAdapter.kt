/*
 * Connects the Chartboost SDK to the mediation framework. prepareSettings reads the app id and
 * signature from the mediation settings, and getVerifyError and isEarlyInit then check them.
 * initMain applies privacy consent and the logging level, then starts the SDK, which reports back
 * through onStartCompleted. The result goes to onInitialized. The init methods then create banner,
 * interstitial and rewarded agents, and all of them share one Mediation descriptor.
 */
package com.velvovik.adapters

import android.content.Context
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.LoggingLevel
import com.chartboost.sdk.Mediation
import com.chartboost.sdk.callbacks.StartCallback
import com.chartboost.sdk.events.StartError
import com.chartboost.sdk.privacy.model.CCPA
import com.chartboost.sdk.privacy.model.COPPA
import com.chartboost.sdk.privacy.model.GDPR
import com.chartboost.sdk.view.CBImpressionActivity
import com.velvovik.adapters.chartboost.BannerAgent
import com.velvovik.adapters.chartboost.InterstitialAgent
import com.velvovik.adapters.chartboost.RewardedAgent
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.CAS
import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationBannerAgent
import com.velvovik.sdk.mediation.MediationInfo
import kotlin.reflect.KClass

class ChartboostAdapter : MediationAdapter("Chartboost"), StartCallback {

    /**
     * Built once and passed to every agent this adapter creates, so all their requests carry the
     * same mediation name and version strings.
     */
    private val mediation = Mediation("CAS", CAS.SDKVersion, "9.3.0.0")
    /**
     * Stays empty until prepareSettings fills it; getVerifyError and isEarlyInit treat an empty
     * value as missing.
     */
    private var appSignature = ""

    override fun getAdapterVersion(): String = "9.3.0.0"

    override fun getNetworkClass(): KClass<*> = CBImpressionActivity::class

    override fun getVersionAndVerify(): String
        = Chartboost.getSDKVersion()

    override fun getRequiredVersion(): String = "9.3.0"

    /**
     * The checks run in order and return the first problem found, and an empty string means both
     * values pass. For example, a 24-character id with a 39-character signature gets past the id
     * checks and returns "Invalid App signature Id".
     */
    override fun getVerifyError(): String
        = if (appID.isEmpty()) {
            "App Id is empty"
        } else if (appID.length != 24) {
            "Invalid App Id"
        } else if (appSignature.isEmpty()) {
            "App Signature is empty"
        } else if (appSignature.length != 40) {
            "Invalid App signature Id"
        } else ""

    override fun onDebugModeChanged(debug: Boolean) {
        Chartboost.setLoggingLevel(if (debug) LoggingLevel.ALL else LoggingLevel.NONE)
    }

    /**
     * Returns true only once both credentials are non-empty, for example after prepareSettings has
     * found them.
     */
    override fun isEarlyInit(): Boolean {
        return appID.isNotEmpty() && appSignature.isNotEmpty()
    }

    /**
     * Reads the settings only while either value is missing, so later calls keep values that are
     * already set. A missing key becomes an empty string, which getVerifyError then reports.
     */
    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty() || appSignature.isEmpty()) {
            val settings = info.readSettings()
            appID = settings.optString("appId", "")
            appSignature = settings.optString("signature", "")
        }
    }

    /**
     * Each regime is forwarded only when the privacy settings return non-null; null adds no
     * consent for that regime. For GDPR, true maps to BEHAVIORAL. For CCPA, true means the user
     * opted out of sale.
     */
    private fun applyPrivacyConsent(context: Context) {
        getPrivacySettings().hasConsentGDPR("Chartboost")?.let {
            val consent = if (it) GDPR.GDPR_CONSENT.BEHAVIORAL else GDPR.GDPR_CONSENT.NON_BEHAVIORAL
            Chartboost.addDataUseConsent(context, GDPR(consent))
        }
        getPrivacySettings().isOutSaleCCPA("Chartboost")?.let {
            val consent = if (it) CCPA.CCPA_CONSENT.OPT_OUT_SALE else CCPA.CCPA_CONSENT.OPT_IN_SALE
            Chartboost.addDataUseConsent(context, CCPA(consent))
        }
        getPrivacySettings().isAppliesCOPPA("Chartboost")?.let {
            Chartboost.addDataUseConsent(context, COPPA(it))
        }
    }

    /**
     * Consent and logging are applied before startWithAppId so they are in place at startup. If
     * the SDK is already started, success is reported at once and no second start is made.
     */
    override fun initMain() {
        val context = getContextService().context
        applyPrivacyConsent(context)
        onDebugModeChanged(getSettings().debugMode)
        if (Chartboost.isSdkStarted()) {
            onInitialized(true, "")
        } else {
            Chartboost.startWithAppId(context, appID, appSignature, this)
        }
    }

    /**
     * Chartboost calls this when startWithAppId finishes. A null error means success; otherwise
     * the error code's name becomes the failure message.
     */
    override fun onStartCompleted(error: StartError?) {
        if (error == null) {
            onInitialized(true, "")
        } else {
            onInitialized(false, error.code.name)
        }
    }

    /**
     * Heights below 50 go to the base implementation. Larger sizes get a Chartboost banner whose
     * location is the "banner_Id" setting.
     */
    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return if (size.height < 50) {
            super.initBanner(info, size)
        } else {
            BannerAgent(info.readSettings().getString("banner_Id"), mediation)
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return InterstitialAgent(info.readSettings().getString("inter_Id"), mediation)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return RewardedAgent(info.readSettings().getString("reward_Id"), mediation)
    }
}
