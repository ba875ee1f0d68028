package com.velvovik.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import androidx.annotation.IntDef;

import kotlin.annotation.MustBeDocumented;

/**
 * User consent status for processing personal data.
 */
@Retention(RetentionPolicy.SOURCE)
@MustBeDocumented
@IntDef({ConsentStatus.UNDEFINED, ConsentStatus.ACCEPTED, ConsentStatus.DENIED})
public @interface ConsentStatus {
    /**
     * Undefined consent status.
     */
    int UNDEFINED = 0;
    /**
     * The user approves the personal data processing.
     */
    int ACCEPTED = 1;
    /**
     * The user denies the personal data processing.
     */
    int DENIED = 2;
}
