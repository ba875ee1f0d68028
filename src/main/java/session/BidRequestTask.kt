/*
 * Runs an OkHttp request off the calling thread and hands the result back through the same
 * Runnable class in two phases. start posts an instance holding a request builder to the IO
 * executor. That instance executes the call, wraps the outcome in an HttpResponse and posts a
 * second instance holding only that response. The second instance's run delivers the response to
 * the ResponseReceiver and, for bidding requests, parses it into a bid response or a BiddingError.
 */
package session

import com.velvovik.basement.CASHandler
import logging.buildMessage
import com.velvovik.sdk.CAS
import com.velvovik.sdk.bidding.BiddingError
import com.velvovik.sdk.bidding.BiddingResponseListener
import okhttp3.Request

class BidRequestTask private constructor(
    private val requestBuilder: Request.Builder?,
    private val response: HttpResponse?,
    private val receiver: ResponseReceiver?,
    private val bidListener: BiddingResponseListener?
) : Runnable {

    constructor(request: Request.Builder, receiver: ResponseReceiver?) : this(request
        .header("Accept-Charset", "UTF-8")
        .header("Accept-Language", "en-US"), null, receiver, null
    )

    /**
     * The bidding form also sends the OpenRTB 2.5 header and a User-Agent of "CAS/" followed by
     * the SDK version. It is the only form that carries a listener.
     */
    constructor(
        request: Request.Builder,
        listener: BiddingResponseListener?,
        receiver: ResponseReceiver?
    ) : this(request
        .header("Accept-Charset", "UTF-8")
        .header("Accept-Language", "en-US")
        .header("x-openrtb-version", "2.5")
        .header("User-Agent", buildMessage("CAS/").append(CAS.SDKVersion).toString()), null, receiver, listener
    )

    override fun run() {
        val response = this.response
        if (response != null) {
            receiver?.onReceiveHttpResponse(response)
            val listener = bidListener
            if (listener != null) {
                response.parseJson()?.let {
                    listener.onBidResponse(it)
                    return
                }

                listener.onBidRequestFailed(
                    BiddingError(response.statusCode, response.error.toString())
                )
            }
            return
        }

        val builder = requestBuilder
        if (builder != null) {
            var request = builder.build()
            // JSON content headers are added only for requests with a body. This needs a second
            // build, because the Request built first does not pick up later header changes.
            if (request.body != null) {
                builder.header("Content-Type", "application/json; charset=utf-8")
                builder.header("Accept", "application/json")
                request = builder.build()
            }

            val call = AdsCore.httpClient.newCall(request)

            // Set as soon as a response arrives, so a failure while reading the body still reports
            // the real status. If execute itself throws, it stays 0.
            var statusCode = 0
            val result = runCatching {
                call.execute().use { result ->
                    statusCode = result.code
                    val headers = result.headers.newBuilder().build()
                    // 204 and 304 get an empty body, which parseJson turns into an empty
                    // JSONObject and therefore a successful bid response.
                    if (statusCode == 204 || statusCode == 304) {
                        HttpResponse(statusCode, headers, ByteArray(0))
                    } else {
                        HttpResponse(statusCode, headers, result.body?.bytes())
                    }
                }
            }
            BidRequestTask(
                null, result.getOrElse { err ->
                    HttpResponse(statusCode, error = err)
                }, receiver, bidListener
            ).also {
                CASHandler.post(it)
            }
        }
    }

    fun start() {
        try {
            if (requestBuilder != null) {
                CASHandler.postIO(this)
            }
        } catch (e: Throwable) {
            // If posting fails, the error is delivered at once on the caller's thread with status
            // 0 instead of asynchronously. Without a request builder, start does nothing.
            BidRequestTask(
                null,
                HttpResponse(0, error = e),
                receiver,
                bidListener
            ).run()
        }
    }

    interface ResponseReceiver {
        fun onReceiveHttpResponse(response: HttpResponse)
    }

}
