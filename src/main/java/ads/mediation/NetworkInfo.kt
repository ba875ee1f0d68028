/*
 * Describes one mediation network entry read through Gson field names: network, label, raw
 * settings text and level. Its identity is net plus label, shared by equals, hashCode and
 * toString, and readSettings parses the settings text only when called, possibly throwing
 * JSONException.
 */
package ads.mediation

import com.velvovik.sdk.mediation.MediationInfo
import com.velvovik.sdk.mediation.MediationSettings
import com.google.gson.annotations.SerializedName

import org.json.JSONException

internal class NetworkInfo(
    @SerializedName("net")
    override val net: String = "",
    @SerializedName("label")
    override val label: String = "",
    @SerializedName("settings")
    override val settings: String = "",
    @SerializedName("lvl")
    override val lvl: Int = 0
) : MediationInfo {

    /**
     * An empty label gives just net; net "A" with label "B" gives "A_B".
     */
    override val identifier get() = if (label.isEmpty()) net else "${net}_$label"

    @Throws(JSONException::class)
    override fun readSettings() = MediationSettings(settings)

    /**
     * Settings and lvl are ignored, so two entries for the same network and label are equal even
     * when their settings differ.
     */
    override fun equals(other: Any?) = other is NetworkInfo
            && net == other.net && label == other.label

    override fun hashCode() = 31 * net.hashCode() + label.hashCode()

    override fun toString() = identifier
}
