/*
 * Finds the mediation adapters present in the build, keeps them in a concurrent map keyed by
 * network name, and passes SDK-wide changes on to them. load scans by reflection only while the
 * map is empty. isActive and pattern call load first, while getAdapter and the broadcast methods
 * read the map as it stands. prepare copies each provider's app id, floors and settings from
 * downloaded settings into the matching adapter.
 */
package session

import android.app.Application
import ads.integration.CasSettings
import ads.mediation.NetworkAdapterResult
import com.velvovik.sdk.AdNetwork
import com.velvovik.sdk.mediation.MediationAdapter
import logging.logError
import java.util.concurrent.ConcurrentHashMap

/** The network adapters found in the build, keyed by network name. */
internal object AdapterRegistry {

    val adapters = ConcurrentHashMap<String, MediationAdapter>()

    /** Networks whose init waits until another network unlocks it. */
    var networks: MutableList<String>? = null

    /** One char per AdNetwork.values() index: '1' when that network's adapter is in the build. */
    val pattern: String
        get() {
            load()
            // Example: with four networks, where adapters exist for the first and third, the
            // pattern is 1010.
            return AdNetwork.values().joinToString("") { if (isActive(it)) "1" else "0" }
        }

    fun isActive(network: String): Boolean {
        load()
        return adapters.containsKey(network)
    }

    fun getAdapter(network: String): MediationAdapter? = adapters[network]

    /** Finds the adapters once. */
    fun load() {
        // While no adapter has been found, every call scans again. Once one is found, later
        // adapters are only added by calling refreshActive directly.
        if (adapters.isEmpty()) refreshActive()
    }

    /** Looks for the adapter of each network not found yet, as com.velvovik.adapters.<Name>Adapter. */
    @Synchronized
    fun refreshActive() {
        for (network in AdNetwork.values()) {
            // Skips empty names and networks already held, so a repeat scan only retries the
            // missing ones and never replaces an instance.
            if (network.isEmpty() || adapters.containsKey(network)) continue
            val name = NetworkAdapterResult.toAdapterClassName(network) ?: continue
            // A null instance leaves the network out, and the next scan tries it again.
            NetworkAdapterResult.create(name).adapterInstance?.let { adapters[network] = it }
        }
    }

    /** A second process of the app only lets the adapters prepare it. */
    fun init(app: Application) {
        load()
        for (adapter in adapters.values) adapter.onInitSecondProcess(app)
    }

    /** Tells the adapters the new debug mode. */
    fun notifyDebugMode() {
        for (adapter in adapters.values) adapter.onDebugModeChanged(AdsCore.isDebugMode)
    }

    fun setMuted(muted: Boolean) {
        for (adapter in adapters.values) adapter.onMuteAdSoundsChanged(muted)
    }

    /**
     * Gives each provider's adapter its app id, its floor per format (banner, interstitial,
     * rewarded) and its settings, before the ad managers check the adapters.
     */
    fun prepare(settings: CasSettings) {
        // The provider's position indexes the floor arrays, so settings must list floors in
        // provider order. Null entries and networks without an adapter are skipped.
        for ((index, info) in settings.providers.withIndex()) {
            val adapter = getAdapter(info?.net ?: continue) ?: continue
            // An app id that is already set is kept. Only two networks take a fallback from
            // dedicated settings fields; the rest stay empty.
            if (adapter.appID.isEmpty()) {
                when (adapter.net) {
                    "AdMob" -> settings.adMobAppId
                    "AppLovin", "MAX" -> settings.applovinAppId
                    else -> null
                }?.let { adapter.appID = it }
            }
            // Floors only rise. A current 0.5 with a setting of 1.0 becomes 1.0, while a setting
            // of -1.0, or a missing entry read as 0, leaves 0.5.
            adapter.adTypeECPM[0] = maxOf(adapter.adTypeECPM[0], settings.bidEcpm.getOrElse(index) { 0f })
            adapter.adTypeECPM[1] = maxOf(adapter.adTypeECPM[1], settings.interEcpm.getOrElse(index) { 0f })
            adapter.adTypeECPM[2] = maxOf(adapter.adTypeECPM[2], settings.rewardEcpm.getOrElse(index) { 0f })
            // A provider whose settings fail is logged, and the loop goes on with the next one.
            try {
                adapter.prepareSettings(info)
            } catch (e: Throwable) {
                logError("Apply settings ${info.identifier}", e)
            }
        }
    }
}
