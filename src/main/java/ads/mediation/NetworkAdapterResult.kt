/*
 * Turns a network name into a MediationAdapter instance by reflection and records why that may
 * have failed. create returns one of four flag combinations: empty name (both flags true, no
 * adapter), class missing (only isClassMissing), any other throwable (both false, no adapter), or
 * success with whatever instantiateAdapter produced. toAdapterClassName and toShortName are
 * separate lookups from network display names to adapter base names and to short codes.
 */
package ads.mediation

import android.util.Log
import com.velvovik.sdk.mediation.MediationAdapter
import session.AdsCore
import java.util.Locale
import logging.buildMessage

internal class NetworkAdapterResult private constructor(
    val isNameEmpty: Boolean,
    val isClassMissing: Boolean,
    val adapterInstance: MediationAdapter?
) {
    companion object FACTORY {

        /**
         * An empty name returns before any reflection, so instantiateAdapter never indexes an
         * empty string.
         */
        fun create(net: String): NetworkAdapterResult {
            if (net.isEmpty()) {
                return NetworkAdapterResult(true, true, null)
            }
            try {
                val adapter = instantiateAdapter(net)
                return NetworkAdapterResult(false, false, adapter)
            } catch (e: NoClassDefFoundError) {
                // Adapter is not bundled with the app
                return NetworkAdapterResult(false, true, null)
            } catch (e: ClassNotFoundException) {
                // A missing class sets only isClassMissing, matching the NoClassDefFoundError
                // case.
                return NetworkAdapterResult(false, true, null)
            } catch (e: Throwable) {
                // Any other failure, such as an exception thrown by the adapter constructor, is
                // only logged, and only when AdsCore.isDebugMode is set.
                if (AdsCore.isDebugMode) Log.d("CAS.AI", "Create [$net]: $e")
            }
            // Reached only from the generic catch; both flags false with a null adapter separates
            // this case from a missing class.
            return NetworkAdapterResult(false, false, null)
        }

        private fun instantiateAdapter(name: String): MediationAdapter? {
            // For example, "unityAds" becomes com.velvovik.adapters.UnityAdsAdapter;
            // name must be non-empty, which create guarantees.
            val className = buildMessage("com.velvovik.adapters.").apply {
                val firstChar = name[0]
                if (firstChar.isLowerCase()) {
                    append(firstChar.titlecase(Locale.ENGLISH))
                    append(name, 1, name.length)
                } else {
                    append(name)
                }
                append("Adapter")
            }.toString()
            // newInstance needs an accessible no-arg constructor, and its failures reach create's
            // catch blocks; a class that is not a MediationAdapter gives null through the safe
            // cast instead of throwing.
            return Class.forName(className).newInstance() as? MediationAdapter
        }

        /**
         * Gives the base name create expects: "Facebook" becomes "AudienceNetwork", "Fyber" and
         * "FairBid" both become "DigitalTurbine", "MAX" gives null, and unlisted names pass
         * through unchanged.
         */
        fun toAdapterClassName(net: String): String? {
            return when (net) {
                "MAX" -> null
                "AdMob" -> "GoogleAds"
                "Fyber" -> "DigitalTurbine"
                "FairBid" -> "DigitalTurbine"
                "Unity" -> "UnityAds"
                "Facebook" -> "AudienceNetwork"
                "Vungle" -> "LiftoffMonetize"
                "myTarget" -> "MyTarget"
                "Yandex" -> "YandexAds"
                "PSVTarget" -> "CrossPromo"
                else -> net
            }
        }

        /**
         * Unlisted names, including "MAX" and "FairBid", give an empty string; codes are not
         * derived from the names, as "Mintegral" gives "MB".
         */
        fun toShortName(net: String): String {
            return when (net) {
                "AdMob" -> "AM"
                "AppLovin" -> "AL"
                "AdColony" -> "AC"
                "Chartboost" -> "CB"
                "Facebook" -> "FB"
                "Fyber" -> "F"
                "HyprMX" -> "HMX"
                "InMobi" -> "IM"
                "IronSource" -> "IS"
                "Kidoz" -> "K"
                "myTarget" -> "MT"
                "Pangle" -> "Pa"
                "PSVTarget" -> "P"
                "SuperAwesome" -> "SuA"
                "Tapjoy" -> "TJ"
                "Unity" -> "U"
                "Vungle" -> "V"
                "Yandex" -> "Ya"
                "Mintegral" -> "MB"
                else -> ""
            }
        }
    }
}
