/*
 * Holds the version string of this families solution as a constant.
 */
package com.velvovik.sdk.android.familiesads;

public final class CASFamilies {
    
    public static final String SOLUTION_VERSION = "3.2.0-rc3";
}
