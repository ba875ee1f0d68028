/*
 * Runs OpenRTB bidding auctions against a fixed waterfall floor, with a local MockWebServer acting
 * as each bidder. TestBidAdapter adds a network that posts one bid request to the URL in its
 * settings; its agent loads at once and shows nothing. The dispatcher answers by path: no reply,
 * no bid, or a bid priced from the query, with win and loss notice URLs that point back to the
 * server. Every other path is recorded as a notice, so each test asserts which notice the auction
 * fired and with which substituted values.
 */
package bidding

import ads.mediation.Events
import ads.mediation.startManager
import ads.mediation.waitUntil
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdType
import com.velvovik.sdk.bidding.BidRequest
import com.velvovik.sdk.bidding.BiddingUnit
import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationInfo
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import session.AdapterRegistry
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A bidding network whose endpoint is the "url" of its settings. */
class TestBidAdapter : MediationAdapter("TestBid") {
    override fun getVersionAndVerify() = "1"
    override fun getRequiredVersion() = ""
    /**
     * Reports a successful initialization at once, with no other work.
     */
    override fun initMain() = onInitialized(true, "")
    /**
     * Each unit reads its endpoint from the url key of its provider's settings, so one adapter can
     * target several paths.
     */
    override fun initBidding(adType: Int, info: MediationInfo, size: AdSize?): BiddingUnit =
        TestBidUnit(adType, info, info.readSettings().getString("url"))
}

class TestBidUnit(type: Int, info: MediationInfo, private val url: String) : BiddingUnit(type, info) {
    override fun bid(request: BidRequest) {
        // The impression is ended into the body before the body object itself is ended and sent as
        // the POST payload.
        val body = request.createBody(1)
        request.endImp(request.createImp("place", null, null, body))
        processPOSTRequest(url, body.endObject().toString())
    }

    override fun onBidResponse(response: JSONObject) {
        // The bid is recorded from the response before the base class handles it.
        updateBid(response)
        super.onBidResponse(response)
    }

    override fun initAgent(): MediationAgent = object : MediationAgent() {
        // Loads immediately, so only the auction decides which ad becomes ready.
        override fun requestAd() = onAdLoaded()
        override fun showAd() {}
    }
}

/** OpenRTB auctions against the waterfall (Unity stand-in at 1.0) over a local server. */
@RunWith(RobolectricTestRunner::class)
// Own sandbox: the SDK keeps process-wide state.
@Config(instrumentedPackages = ["waterfall.bidding"])
class BiddingAuctionTest {

    private val server = MockWebServer()
    private val notices = CopyOnWriteArrayList<String>()
    private val impIds = CopyOnWriteArrayList<String>()

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                return when {
                    // NO_RESPONSE keeps the request open without an answer until the client stops
                    // waiting.
                    path.startsWith("/slow") -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                    path.startsWith("/none") -> MockResponse().setResponseCode(204)
                    path.startsWith("/bid") -> {
                        // Records the first impression id, so a test can match it against the i
                        // parameter of the win notice.
                        val impid = JSONObject(request.body.readUtf8()).getJSONArray("imp")
                            .getJSONObject(0).getString("id").also { impIds += it }
                        val notice = server.url("/").toString()
                        // The dollar escapes leave literal macros such as ${AUCTION_PRICE} in the
                        // URLs for the SDK to replace. The price is the text after "price=" in the
                        // path, so /bid?price=2.0 bids 2.0.
                        MockResponse().setBody(
                            """{"seatbid":[{"seat":"s","bid":[{"impid":"$impid",
                            "price":${path.substringAfter("price=")},
                            "nurl":"${notice}win?p=${'$'}{AUCTION_PRICE}&c=${'$'}{AUCTION_MIN_TO_WIN}&i=${'$'}{AUCTION_IMP_ID}",
                            "lurl":"${notice}loss?r=${'$'}{AUCTION_LOSS}&p=${'$'}{AUCTION_PRICE}"}]}]}"""
                        )
                    }
                    else -> MockResponse().also { notices += path }
                }
            }
        }
        // Binds to loopback on a free port that the system picks.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Scans the build's adapters first: once TestBid is in the map, load would find it
        // non-empty and skip the scan.
        AdapterRegistry.load()
        AdapterRegistry.adapters["TestBid"] = TestBidAdapter()
    }

    @After
    fun stop() = server.shutdown()

    /** Unity at 1.0 and one TestBid unit per path. */
    private fun load(id: String, vararg paths: String): Events {
        // Labels 0, 1 and so on tell the bidders apart. Each bidder embeds its full server URL in
        // an escaped settings string.
        val bidders = paths.mapIndexed { i, path ->
            """{"net": "TestBid", "label": "$i", "lvl": 0, "settings": "{\"url\": \"${server.url(path)}\"}"}"""
        }
        // Adds one 0.0 floor per bidder after the waterfall's 1.0, so the floor array lines up
        // with provider order: two paths give [1.0, 0.0, 0.0].
        val zeros = paths.joinToString("") { ", 0.0" }
        val settings = """{"providers": [{"net": "Unity", "label": "", "lvl": 0,
            "settings": "{\"inter_Id\": \"Interstitial_Android\"}"}, ${bidders.joinToString()}],
            "iEcpm": [1.0$zeros]}"""
        val manager = startManager(id, settings, AdType.Interstitial)
        val loads = Events()
        manager.onAdLoadEvent.add(loads)
        manager.loadInterstitial()
        return loads
    }

    @Test
    fun higherBidWinsWithPricedWinNotice() {
        val loads = load("com.test.bid.win", "/bid?price=2.0")
        // The check waits until both the load and at least one notice have arrived.
        waitUntil { loads.list.contains("loaded") && notices.isNotEmpty() }
        // Clearing price a tenth of the way above the waterfall's 1.0, for the impression bid on.
        assertEquals(listOf("/win?p=2&c=1.1&i=" + impIds.single()), notices)
    }

    @Test
    fun noBidAndLowerBidLoseToWaterfall() {
        // The 204 bidder makes no bid and gets no notice. The 0.5 bidder loses to 1.0 and gets the
        // only notice.
        val loads = load("com.test.bid.loss", "/none", "/bid?price=0.5")
        waitUntil { loads.list.contains("loaded") && notices.isNotEmpty() }
        // p=1 is the waterfall's winning 1.0, and r carries the code the SDK put in place of the
        // loss macro.
        assertEquals(listOf("/loss?r=103&p=1"), notices)
    }

    @Test
    fun timeoutMovesScanOn() {
        // The hung bidder is listed first. The clock steps 1 s per turn so that its timeout can
        // pass.
        val loads = load("com.test.bid.timeout", "/slow", "/bid?price=2.0")
        // The bid timeout is a fifth of the 50 s load timeout.
        waitUntil(1000) { loads.list.contains("loaded") && notices.isNotEmpty() }
        // contains rather than an exact list, so extra notices do not fail the test. single still
        // requires that exactly one bid request reached /bid.
        assertTrue(notices.contains("/win?p=2&c=1.1&i=" + impIds.single()))
    }
}
