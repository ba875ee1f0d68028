/*
 * Represents one bid in flight and also builds its OpenRTB JSON request. start() sets the floor
 * and a fresh auction id on the unit, schedules the timeout through the inherited
 * RequestTimeoutJob, and calls unit.bid with this object as the request. The unit can then build
 * its body by calling createBody, createImp, a format append and endImp on one JSONStringer. Each
 * append writes keys into whatever object is currently open and returns the same stringer, so the
 * objects must be opened and closed in the order these methods assume. Privacy and device data are
 * read from AdsCore and CAS each time they are used, not stored.
 */
package bidding

import android.content.Context
import android.os.Build
import ads.mediation.RequestTimeoutJob
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdsSettings
import com.velvovik.sdk.CAS
import com.velvovik.sdk.bidding.BidRequest
import com.velvovik.sdk.bidding.BiddingUnit
import com.velvovik.sdk.mediation.MediationPrivacy
import org.json.JSONStringer
import session.AdsCore
import java.util.Locale
import java.util.UUID

/**
 * One bid in flight: a new auction id on the unit, its timeout, and the OpenRTB request data the
 * unit builds its body from.
 */
internal class BidFlow(
    override val context: Context,
    override val adSize: AdSize?
) : RequestTimeoutJob(), BidRequest {

    /**
     * The private setters mean that floor and auctionId change only through start().
     */
    override var floor = 0.0
        private set

    override var auctionId = ""
        private set

    /**
     * Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, so 0.5 gives
     * "0.5000".
     */
    override val floorStr: String
        get() = String.format(Locale.ENGLISH, "%.4f", floor)

    override val adSettings: AdsSettings
        get() = CAS.settings

    override val privacy: MediationPrivacy
        get() = AdsCore.settingsStore

    /**
     * An unknown advertising id is sent as an empty string instead of being left out.
     */
    override val advertId: String
        get() = AdsCore.deviceInfo.advertisingId ?: ""

    fun start(unit: BiddingUnit, floor: Double) {
        this.floor = floor
        auctionId = UUID.randomUUID().toString()
        // The same id is set on the unit and is written as both the request id and the impression
        // id.
        unit.auctionId = auctionId
        // The timeout is scheduled before bid() so that it also covers a unit that never answers.
        // If bid() throws, the timeout is cancelled and the error is rethrown to the caller.
        schedule(unit)
        try {
            unit.bid(this)
        } catch (e: Throwable) {
            cancel()
            throw e
        }
    }

    /** A reply counts when it comes from the unit in flight. */
    fun accept(unit: BiddingUnit) = isCurrentUnit(unit)

    override fun isValidUserIP() = !AdsCore.deviceInfo.ipv4.isNullOrEmpty()

    override fun appendScreenSize(source: JSONStringer): JSONStringer {
        val metrics = context.resources.displayMetrics
        // Width and height are written in physical pixels.
        return source.key("w").value(metrics.widthPixels.toLong()).key("h").value(metrics.heightPixels.toLong())
    }

    override fun appendScreenSizeDP(source: JSONStringer): JSONStringer {
        val metrics = context.resources.displayMetrics
        // Dividing by density gives dp, truncated toward zero: 1080 px at density 2.625 gives 411.
        return source.key("w").value((metrics.widthPixels / metrics.density).toLong())
            .key("h").value((metrics.heightPixels / metrics.density).toLong())
    }

    override fun appendDeviceInfo(source: JSONStringer): JSONStringer {
        val device = AdsCore.deviceInfo
        source.key("ua").value(device.getUserAgent(context))
        // ip is written only when an IPv4 address is known, so the key is left out rather than
        // sent empty.
        if (isValidUserIP()) source.key("ip").value(device.ipv4)
        source.key("devicetype").value(device.deviceType.toLong())
            .key("make").value(Build.MANUFACTURER)
            .key("model").value(Build.MODEL)
            .key("os").value("android")
            .key("osv").value(Build.VERSION.RELEASE)
            .key("language").value(Locale.getDefault().language)
            .key("ifa").value(advertId)
            .key("lmt").value(device.limitAdTracking.toLong())
        // The screen size goes into the same device object, in px.
        return appendScreenSize(source)
    }

    override fun appendUserInfo(source: JSONStringer): JSONStringer {
        source.key("id").value(AdsCore.appId)
        // When consent is unknown, no ext object is written. Otherwise consent is written as "1"
        // or "0".
        val consent = privacy.hasConsentGDPR(null) ?: return source
        return source.key("ext").`object`().key("consent").value(if (consent) "1" else "0").endObject()
    }

    override fun appendAppInfo(source: JSONStringer): JSONStringer {
        val device = AdsCore.deviceInfo
        return source.key("bundle").value(context.packageName)
            .key("name").value(device.appName ?: "")
            .key("ver").value(device.appVersionName ?: "")
    }

    /**
     * The top-level object is left open for the appends that follow, so it still needs an
     * endObject later.
     */
    override fun createBody(at: Int): JSONStringer {
        val body = JSONStringer().`object`()
            .key("id").value(auctionId)
            .key("at").value(at.toLong())
            .key("cur").array().value("USD").endArray()
        return appendBodyInfo(body)
    }

    @Deprecated(message = "3.1.3")
    override fun appendBodyInfo(source: JSONStringer): JSONStringer {
        // device and regs are nested objects. Each one is opened here and closed right after its
        // append.
        source.key("device").`object`()
        appendDeviceInfo(source).endObject()
        source.key("regs").`object`()
        return appendRegsInfo(source).endObject()
    }

    override fun appendRegsInfo(source: JSONStringer): JSONStringer {
        // An unknown COPPA status is sent as 0, the same as false.
        source.key("coppa").value(if (privacy.isAppliesCOPPA(null) == true) 1L else 0L)
        source.key("ext").`object`()
        // gdpr is 1 whenever a consent answer exists, whether it is true or false. With no answer
        // the key is left out.
        privacy.hasConsentGDPR(null)?.let { source.key("gdpr").value(1L) }
        // With no CCPA answer, us_privacy is left out.
        privacy.isOutSaleCCPA(null)?.let { source.key("us_privacy").value(if (it) "1YY-" else "1YN-") }
        return source.endObject()
    }

    override fun createImp(
        placementId: String,
        manager: String?,
        version: String?,
        source: JSONStringer
    ): JSONStringer {
        // Opens the imp array and its first object. Both stay open for the format keys until
        // endImp closes them.
        source.key("imp").array().`object`()
            .key("id").value(auctionId)
            .key("tagid").value(placementId)
        if (manager != null) source.key("displaymanager").value(manager)
        if (version != null) source.key("displaymanagerver").value(version)
        return appendImpInfo(source)
    }

    override fun appendBanner(adSize: AdSize, content: JSONStringer): JSONStringer {
        // Writes into whatever object is currently open, so the caller has to open the banner
        // object first.
        return content.key("w").value(adSize.width.toLong()).key("h").value(adSize.height.toLong())
    }

    override fun appendNativeAd(supportVideo: Boolean, source: JSONStringer): JSONStringer {
        // OpenRTB Native 1.2 request: title, icon, main image, text, call to action, and video.
        val assets = StringBuilder(
            "{\"id\":1,\"required\":1,\"title\":{\"len\":90}}," +
                    "{\"id\":2,\"required\":0,\"img\":{\"type\":1,\"wmin\":50,\"hmin\":50}}," +
                    "{\"id\":3,\"required\":1,\"img\":{\"type\":3,\"wmin\":300,\"hmin\":150}}," +
                    "{\"id\":4,\"required\":0,\"data\":{\"type\":2}}," +
                    "{\"id\":5,\"required\":0,\"data\":{\"type\":12}}"
        )
        // Video is added as an optional sixth asset only when the caller supports it.
        if (supportVideo) {
            assets.append(",{\"id\":6,\"required\":0,\"video\":{\"mimes\":[\"video/mp4\"],\"protocols\":[2,3,5,6]}}")
        }
        // The native request is stored as a JSON string value, not as a nested object, so
        // JSONStringer escapes its quotes.
        return source.key("ver").value("1.2")
            .key("request").value("{\"ver\":\"1.2\",\"assets\":[$assets]}")
    }

    @Deprecated(message = "3.1.3")
    override fun appendImpInfo(source: JSONStringer): JSONStringer {
        // The floor is written as a number; floorStr is the formatted string form of the same
        // value.
        return source.key("bidfloor").value(floor)
            .key("bidfloorcur").value("USD")
            .key("secure").value(1L)
    }

    override fun endImp(source: JSONStringer): JSONStringer {
        // Closes the imp object first and then the imp array that createImp opened.
        return source.endObject().endArray()
    }
}
