package com.velvovik.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import androidx.annotation.IntDef;

import kotlin.annotation.MustBeDocumented;

/**
 * California Consumer Privacy Act (CCPA) status: whether the user opted out of
 * the sale of personal data.
 */
@Retention(RetentionPolicy.SOURCE)
@MustBeDocumented
@IntDef({CCPAStatus.UNDEFINED, CCPAStatus.OPT_OUT_SALE, CCPAStatus.OPT_IN_SALE})
public @interface CCPAStatus {

    /**
     * The initial value: the user hasn't responded to the question.
     */
    int UNDEFINED = 0;

    /**
     * The user opted out of the sale of personal information.
     */
    int OPT_OUT_SALE = 1;

    /**
     * The user did not opt out of the sale of personal information.
     */
    int OPT_IN_SALE = 2;
}
