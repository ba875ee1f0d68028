// Stand-in for the Google Mobile Ads entry point (members the project calls).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }

    /**
     * The real getVersion returns a VersionInfo, not a String.
     */
    public static String getVersion() {
        return "22.0.0";
    }
}
