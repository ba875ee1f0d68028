/*
 * Holds name constants for ad networks, some of them aliases that share one value.
 * getActiveNetworks decodes the registry pattern by position: the character at index i maps to
 * values()[i], and any character other than '0' adds that name. For example, the pattern "1001"
 * yields AdMob and Chartboost. Characters past the end of the array are skipped.
 * requiredAdapterVersions builds a fresh map from network name to version string on each call.
 */
package com.velvovik.sdk

import kotlin.jvm.JvmStatic
import session.AdapterRegistry

object AdNetwork {
    const val ADMOB = "AdMob"
    /**
     * This is an alias, so GOOGLEADS and ADMOB compare equal and appear as one network.
     */
    const val GOOGLEADS = ADMOB
    const val VUNGLE = "Vungle"
    const val KIDOZ = "Kidoz"
    const val CHARTBOOST = "Chartboost"
    const val UNITYADS = "Unity"
    const val APPLOVIN = "AppLovin"
    const val SUPERAWESOME = "SuperAwesome"
    const val ADCOLONY = "AdColony"
    const val FACEBOOKAN = "Facebook"
    const val META = FACEBOOKAN
    const val INMOBI = "InMobi"
    const val LASTPAGEAD = "LastPage"
    const val MYTARGET = "myTarget"
    const val CROSSPROMO = "PSVTarget"
    const val IRONSOURCE = "IronSource"
    const val YANDEXADS = "Yandex"
    const val MAX = "MAX"
    const val HYPRMX = "HyprMX"
    const val TAPJOY = "Tapjoy"
    const val FYBER = "Fyber"
    const val FAIRBID = "FairBid"
    const val PANGLE = "Pangle"
    const val DIGITAL_TURBINE = FYBER
    const val MINTEGRAL = "Mintegral"
    const val FACEBOOK_DATA_PROCESSING = "FB_dp"

    @JvmStatic
    public fun getActiveNetworkPattern(): String {
        return AdapterRegistry.pattern
    }

    @JvmStatic
    public fun getActiveNetworks(): List<String> {
        val pattern = getActiveNetworkPattern()
        val array = values()
        val result = ArrayList<String>()
        var index = 0
        for (char in pattern.toCharArray()) {
            if (char != '0' && index < array.size)
                result.add(array[index])
            index++
        }
        return result
    }

    @JvmStatic
    public fun isActiveNetwork(network: String): Boolean {
        return AdapterRegistry.isActive(network)
    }

    @JvmStatic
    public fun requiredAdapterVersions(): HashMap<String, String> {
        return hashMapOf(
            ADMOB to "22.1.0.3",
            VUNGLE to "6.12.1.6",
            KIDOZ to "8.9.7.5",
            CHARTBOOST to "9.3.0.1",
            UNITYADS to "4.7.1.1",
            APPLOVIN to "11.10.1.2",
            SUPERAWESOME to "9.1.0.0",
            ADCOLONY to "4.8.0.11",
            FACEBOOKAN to "6.14.0.2",
            INMOBI to "10.1.4.3",
            MYTARGET to "5.16.5.3",
            CROSSPROMO to "3.2.0-rc3",
            IRONSOURCE to "7.3.1.0",
            YANDEXADS to "25.8.0.2",
            TAPJOY to "13.0.1.1",
            FAIRBID to "8.2.3.4",
            MINTEGRAL to "16.4.61.0",
            PANGLE to "5.2.0.7"
        )
    }

    @JvmStatic
    public fun values() = arrayOf(
        ADMOB,      // 0
        VUNGLE,     // 1
        KIDOZ,      // 2
        CHARTBOOST, // 3
        UNITYADS,   // 4
        APPLOVIN,   // 5
        SUPERAWESOME,// 6
        "",     // 7
        ADCOLONY,   // 8
        META,       // 9
        INMOBI,     // 10
        "", // 11
        MYTARGET,   // 12
        CROSSPROMO, // 13
        IRONSOURCE, // 14
        YANDEXADS,  // 15
        "",  // 16
        MAX,        // 17
        "",         // 18
        "",         // 19
        TAPJOY,     // 20
        "",         // 21
        FAIRBID,    // 22
        MINTEGRAL,  // 23
        PANGLE      // 24
    )
}
