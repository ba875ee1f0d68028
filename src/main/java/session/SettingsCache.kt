/*
 * Saves downloaded settings per manager so they can be read back later. Gson writes the settings
 * to a cache file named by the manager key, and then the save time goes into preferences.
 */
package session

import ads.integration.CasSettings
import ads.integration.managerKey
import com.google.gson.Gson
import com.velvovik.sdk.MediationManager
import logging.logError
import java.io.File

object SettingsCache {

    /**
     * Writes what CasSettings.loadFromCache reads: cacheDir/CAStata<key> and the save time in the
     * "adsremotelasttime" pref named by the key.
     */
    fun saveSettings(settings: CasSettings, manager: MediationManager) {
        try {
            val context = AdsCore.getContextService().context
            val key = manager.managerKey
            // The file is written before the time, so a failed write leaves the old timestamp in
            // place. Any failure is logged and never thrown to the caller.
            File(context.cacheDir, "CAStata$key").writeText(Gson().toJson(settings))
            context.getPrefs().edit()
                .putString("adsremotelasttime" + key, System.currentTimeMillis().toString())
                .apply()
        } catch (t: Throwable) {
            logError("Save settings cache", t)
        }
    }
}
