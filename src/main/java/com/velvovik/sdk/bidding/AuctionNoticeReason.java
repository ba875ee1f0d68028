package com.velvovik.sdk.bidding;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This list defines the possible reasons for an auction notice.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface AuctionNoticeReason {

    /**
     * The bid won.
     */
    int WON = 0;

    /**
     * The bid did not win for an unexpected reason.
     */
    int UNEXPECTED = 1;

    /**
     * Ad Response is timeout.
     */
    int TIMEOUT = 2;

    /**
     * The response was not valid.
     */
    int INVALID_RESPONSE = 3;

    /**
     * The bid price was less than the minimum price.
     */
    int LESS_THAN_MIN_PRICE = 100;

    /**
     * The bid was not the highest bidder.
     */
    int NOT_HIGHEST_BIDDER = 102;

    /**
     * The bid was not higher than the waterfall.
     */
    int NOT_HIGHER_THAN_WATERFALL = 103;

}
