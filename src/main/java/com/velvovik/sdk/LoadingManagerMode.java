package com.velvovik.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import androidx.annotation.IntDef;

import kotlin.annotation.MustBeDocumented;

/**
 * The manager mode for loading ads from third-party ad networks.
 */
@Retention(RetentionPolicy.SOURCE)
@MustBeDocumented
@IntDef(flag = false,
        value = {LoadingManagerMode.FastestRequests,
                LoadingManagerMode.FastRequests,
                LoadingManagerMode.Optimal,
                LoadingManagerMode.HighPerformance,
                LoadingManagerMode.HighestPerformance,
                LoadingManagerMode.Manual})
public @interface LoadingManagerMode {
    /**
     * Fastest requests mode.
     */
    int FastestRequests = 0;
    /**
     * Fast requests mode.
     */
    int FastRequests = 1;
    /**
     * Optimal mode.
     */
    int Optimal = 2;
    /**
     * High performance mode.
     */
    int HighPerformance = 3;
    /**
     * Highest performance mode.
     */
    int HighestPerformance = 4;
    /**
     * Manual loading mode.
     */
    int Manual = 5;
}
