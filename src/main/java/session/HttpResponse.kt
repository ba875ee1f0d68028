/*
 * Holds the outcome of an HTTP call (status, headers, raw body and any error), with a helper that
 * reads the body as a JSON object.
 */
package session

import okhttp3.Headers
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.text.Charsets

class HttpResponse(
    val statusCode: Int,
    val headers: Headers = Headers.Builder().build(),
    val body: ByteArray? = null,
    val error: Throwable? = null
) {
    fun parseJson(): JSONObject? {
        val responseData = body
        if (responseData != null) {
            try {
                if (responseData.size == 0) return JSONObject()
                // A top-level value that is not an object, e.g. [1,2], is wrapped as
                // {"data":[1,2]}. A null body or a parse failure yields null, and an empty body
                // yields an empty object.
                val json = JSONTokener(String(responseData, Charsets.UTF_8)).nextValue()
                if (json is JSONObject)
                    return json
                @Suppress("SpellCheckingInspection")
                return JSONObject().put("data", json)
            } catch (e: Throwable) {
                return null
            }
        }
        return null
    }
}
