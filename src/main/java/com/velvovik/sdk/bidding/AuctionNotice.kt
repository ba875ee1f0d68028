/*
 * Carries an auction result's reason code, price and network name.
 */
package com.velvovik.sdk.bidding

class AuctionNotice(
    val reason: Int,
    val price: Double,
    val network: String
)
