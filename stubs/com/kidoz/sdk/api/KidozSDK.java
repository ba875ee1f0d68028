// Stand-in for the Kidoz SDK entry class (members called by the project only).
package com.kidoz.sdk.api;

public class KidozSDK {
    public static String getSDKVersion() {
        return "8.9.8";
    }
}
