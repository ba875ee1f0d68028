// Stand-in for the IronSource utilities (members called by the project only).
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    public static String getSDKVersion() {
        return "7.5.1";
    }
}
