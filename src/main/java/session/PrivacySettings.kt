/*
 * Holds GDPR, CCPA and COPPA state, answers mediation privacy queries, and persists choices to the
 * shared prefs. Per-network metadata overrides the computed status. The computed status combines
 * explicit user values, the server policy string and COPPA, in a fixed order of precedence.
 * syncWithPrefs loads stored values into fields that are still unset, which lets applyServerData
 * fill only values that neither the user nor storage provided.
 */
package session

import android.content.SharedPreferences
import android.util.Log
import logging.logError

import ads.integration.CasSettings
import ads.mediation.NetworkAdapterResult
import com.velvovik.sdk.mediation.MediationPrivacy

class PrivacySettings : MediationPrivacy {

    // 1 - consent given, 2 - consent denied
    var gdpr = -1

    // 1 - opted out of sale, 2 - not opted out
    var ccpa = -1

    // 0 - unknown, 1 - applies, 2 - not applies
    var coppa = 0
    var allowPersonalized = true
        private set

    var policy: String? = null
        private set

    // Last result of the consent flow; 0 until the flow reports one.
    private var consentFlowStatus = 0

    fun setConsentFlowStatus(status: Int) {
        consentFlowStatus = status
    }

    fun lastConsentResult() = consentFlowStatus

    /**
     * Unknown COPPA (0) maps to null, so the adapter decides for itself.
     */
    override fun isAppliesCOPPA(net: String?): Boolean? {
        return when (coppa) {
            1 -> true
            2 -> false
            else -> null
        }
    }

    /**
     * Network metadata such as "<shortName>_gdpr" wins when present; otherwise computeGdprStatus
     * maps 1 to true, 2 to false and anything else to null.
     */
    override fun hasConsentGDPR(net: String?): Boolean? {
        val value = readBooleanPref(NetworkAdapterResult.FACTORY.toShortName(net.orEmpty()) + "_gdpr")
        if (value != null) return value

        return when (computeGdprStatus()) {
            1 -> true
            2 -> false
            else -> null
        }
    }

    override fun isOutSaleCCPA(net: String?): Boolean? {
        val value = readBooleanPref(NetworkAdapterResult.FACTORY.toShortName(net.orEmpty()) + "_ccpa")
        if (value != null) return value

        return when (computeCcpaStatus()) {
            1 -> true
            2 -> false
            else -> null
        }
    }

    /**
     * A field still at its unset marker (-1, or 0 for coppa) is loaded from prefs with default 0;
     * a set field is written to the editor, which the caller must apply.
     */
    fun syncWithPrefs(pref: SharedPreferences, editPref: SharedPreferences.Editor) {
        if (gdpr == -1)
            gdpr = pref.getInt("privacy_gdpr", 0)
        else
            editPref.putInt("privacy_gdpr", gdpr)

        if (ccpa == -1)
            ccpa = pref.getInt("privacy_ccpa", 0)
        else
            editPref.putInt("privacy_ccpa", ccpa)

        if (coppa == 0)
            coppa = pref.getInt("privacy_coppa", 0)
        else
            editPref.putInt("privacy_coppa", coppa)
    }

    /**
     * Returns true for "1" or a case-insensitive "true", false for any other value, and null when
     * no metadata exists.
     */
    private fun readBooleanPref(key: String): Boolean? {
        val pref = AdsCore.getMetadata(key)
        if (pref != null) {
            return pref == "1" || pref.toBoolean()
        }
        return null
    }

    /**
     * Precedence: explicit consent or "force" gives 1; a "none" or "ccpa" policy gives unknown
     * (0); COPPA gives 2; otherwise the stored value is returned, with -1 mapped to 0.
     */
    fun computeGdprStatus(): Int {
        if (gdpr == 1 || policy == "force") {
            return 1
        }
        if (policy == "none" || policy == "ccpa") {
            return 0
        }
        if (coppa == 1) {
            return 2
        }
        if (gdpr != -1) {
            return gdpr
        }
        return 0
    }

    /**
     * Same order as computeGdprStatus: not opted out or "force" gives 2, a "none" or "gdpr" policy
     * gives 0, COPPA gives opted out (1), otherwise the stored value.
     */
    fun computeCcpaStatus(): Int {
        if (ccpa == 2 || policy == "force") {
            return 2
        }
        if (policy == "none" || policy == "gdpr") {
            return 0
        }
        if (coppa == 1) {
            return 1
        }
        if (ccpa != -1) {
            return ccpa
        }
        return 0
    }

    fun applyServerData(data: CasSettings) {
        data.privacy?.let {
            if (AdsCore.isDebugMode) Log.d("CAS.AI", "Server apply privacy policy: $it")
            policy = it
        }
        data.privacyPref.let {
            // Bit 1 marks COPPA as known and bit 2 gives its value; bit 4 and bit 8 do the same
            // for CCPA. Each applies only while the field is 0. For example, 7 sets coppa to 1 and
            // ccpa to 2.
            if (coppa == 0 && (it and 1) == 1) {
                coppa = if ((it and 2) == 2) {
                    1
                } else 2

            }
            if (ccpa == 0 && (it and 4) == 4) {
                ccpa = if ((it and 8) == 8) {
                    1
                } else 2

            }
        }

        // Personalization is allowed only when the server's consentFlow is 1, COPPA doesn't apply
        // and gdpr is exactly 0.
        allowPersonalized = data.consentFlow == 1 && coppa != 1 && gdpr == 0
    }

    /**
     * A consent of 0 is ignored. A consent of 1 also marks CCPA as not opted out (2); any other
     * value opts out (1). Values persist only when a context is available.
     */
    fun setConsent(consent: Int) {
        if (consent == 0) return
        gdpr = consent
        if (consent == 1) {
            if (AdsCore.isDebugMode)
                Log.d("CAS.AI", "Opt accepted consent from user")
            ccpa = 2
        } else {
            if (AdsCore.isDebugMode)
                Log.d("CAS.AI", "Opt denied consent from user")
            ccpa = 1
        }

        AdsCore.getContextService().contextOrNull?.let {
            try {
                with(it.getPrefs().edit()) {
                    putInt("privacy_gdpr", gdpr)
                    putInt("privacy_ccpa", ccpa)

                    apply()
                }
            } catch (e: Throwable) {
                logError("Edit CAS Prefs failed", e)
            }
        }
    }

    /**
     * Writes one int asynchronously; without a context, or when editing throws, nothing is saved.
     */
    fun savePrefInt(key: String, value: Int) {
        this.apply {
            AdsCore.getContextService().contextOrNull?.let {
                try {
                    it.getPrefs().edit().apply {
                        putInt(key, value)
                        apply()
                    }
                } catch (e: Throwable) {
                    logError("Edit CAS Prefs failed", e)
                }
            }
        }
    }
}
