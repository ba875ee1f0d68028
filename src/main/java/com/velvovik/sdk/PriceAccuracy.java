package com.velvovik.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import androidx.annotation.IntDef;

import kotlin.annotation.MustBeDocumented;

/**
 * Represents the accuracy of the price of an ad.
 */
@Retention(RetentionPolicy.SOURCE)
@MustBeDocumented
@IntDef({PriceAccuracy.FLOOR, PriceAccuracy.BID, PriceAccuracy.UNDISCLOSED})
public @interface PriceAccuracy {
    /**
     * The Ad loaded by floor price.
     */
    int FLOOR = 0;
    /**
     * The Ad loaded by actual bid price.
     */
    int BID = 1;

    /**
     * The Ad loaded by undisclosed price.
     */
    int UNDISCLOSED = 2;
}
