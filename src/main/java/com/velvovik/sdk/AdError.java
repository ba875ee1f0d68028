package com.velvovik.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import androidx.annotation.IntDef;

import ads.integration.ErrorUtils;

/**
 * Ad error with a code and a message derived from that code.
 */
public final class AdError implements Comparable<Integer> {
    /**
     * Internal error.
     */
    public static final int CODE_INTERNAL_ERROR = 0;
    /**
     * Internet connection is not available.
     */
    public static final int CODE_NO_CONNECTION = 2;
    /**
     * No ad found to fill the request.
     */
    public static final int CODE_NO_FILL = 3;
    /**
     * Configuration error.
     */
    public static final int CODE_CONFIGURATION_ERROR = 6;
    /**
     * New codes must also be listed in Def, or lint flags them when they are passed to
     * AdError(int).
     */
    public static final int CODE_MANAGER_IS_DISABLED = 1002;
    public static final int CODE_NOT_READY = 1001;
    public static final int CODE_REACHED_CAP = 1004;
    public static final int CODE_NOT_ENOUGH_SPACE = 1005;
    public static final int CODE_INTERVAL_NOT_YET_PASSED = 2001;
    public static final int CODE_ALREADY_DISPLAYED = 2002;
    public static final int CODE_APP_IS_PAUSED = 2003;

    /**
     * Annotate the appropriate code int value for possible include constants.
     */
    @IntDef(flag = false, value = {
            CODE_INTERNAL_ERROR,
            CODE_NO_CONNECTION,
            CODE_NO_FILL,
            CODE_CONFIGURATION_ERROR,
            CODE_MANAGER_IS_DISABLED,
            CODE_NOT_READY,
            CODE_REACHED_CAP,
            CODE_NOT_ENOUGH_SPACE,
            CODE_INTERVAL_NOT_YET_PASSED,
            CODE_ALREADY_DISPLAYED,
            CODE_APP_IS_PAUSED
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Def {
    }

    /**
     * Defines a new error with the specified code.
     *
     * @param errorCode ad error code.
     */
    public AdError(@Def int errorCode) {
        // Def has source retention and only guides lint, so any int is stored as given.
        this.errorCode = errorCode;
    }

    /**
     * Defines a new error with the code detected from the message.
     *
     * @param errorMessage The message to detect `AdError` code.
     */
    public AdError(String errorMessage) {
        errorCode = ErrorUtils.errorCodeOf(errorMessage);
    }

    private final int errorCode;

    /**
     * Gets the error code.
     */
    public final int getCode() {
        return errorCode;
    }

    /**
     * Gets the error message for the error code.
     */
    public final String getMessage() {
        // The message is looked up from the code on every call and never stored, so it always
        // follows the code.
        return ErrorUtils.errorMessage(errorCode);
    }

    //region Object methods

    /**
     * Indicates whether some other object is "equal to" this one.
     * @param obj The reference object with which to compare.
     * @return true if obj is an AdError or Integer with the same code; false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        // An Integer with the same value also counts as equal, so a code can be matched without
        // building an AdError.
        if (obj instanceof AdError)
            return errorCode == ((AdError) obj).errorCode;
        if (obj instanceof Integer)
            return errorCode == (Integer) obj;
        return false;
    }

    /**
     * Returns a hash code value for this instance.
     * @return the hash code value for this instance.
     */
    @Override
    public int hashCode() {
        // Returns the code itself, the same as Integer.hashCode for that value, so hashes agree
        // with equals for both types.
        return errorCode;
    }

    /**
     * Returns a string representation of this instance.
     * @return a string representation of this instance.
     */
    @Override
    public String toString() {
        return getMessage();
    }

    /**
     * Orders by code. A null value throws NullPointerException when unboxed.
     */
    @Override
    public int compareTo(Integer value) {
        //noinspection ConstantConditions
        return Integer.compare(errorCode, value);
    }

    //endregion
}
