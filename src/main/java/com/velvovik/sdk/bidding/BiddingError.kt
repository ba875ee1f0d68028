/*
 * Holds a bidding failure's code, message and optional JSON response; text-only errors use code 0.
 */
package com.velvovik.sdk.bidding

import org.json.JSONObject

class BiddingError constructor(
    var code: Int,
    var message: String,
    var response: JSONObject?
) {

    constructor(code: Int, message: String) : this(code, message, null)
    constructor(text: String) : this(0, text, null)

}
