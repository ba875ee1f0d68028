package com.velvovik.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import androidx.annotation.IntDef;

import kotlin.annotation.MustBeDocumented;

/**
 * Possible ad types as bit flags.
 */
@Retention(RetentionPolicy.SOURCE)
@MustBeDocumented
@IntDef(flag = true, value = {AdTypeFlags.None,
        AdTypeFlags.Banner,
        AdTypeFlags.Interstitial,
        AdTypeFlags.Rewarded,
        AdTypeFlags.Native,
        AdTypeFlags.OpenApp,
        AdTypeFlags.Everything})
public @interface AdTypeFlags {
    /**
     * No ad types.
     */
    int None = 0;
    /**
     * Banner ad type.
     */
    int Banner = 1;
    /**
     * Interstitial ad type.
     */
    int Interstitial = 2;
    /**
     * Rewarded ad type.
     */
    int Rewarded = 4;
    /**
     * Native ad type.
     */
    int Native = 8;
    /**
     * Open app ad type.
     */
    int OpenApp = 64;
    /**
     * Banner, Interstitial, Rewarded ad types.
     */
    int Everything = Banner | Interstitial | Rewarded;
}
