// Stand-in for the Kidoz SDK class holding the interstitial ad type (short name as the project imports it).
package com.kidoz.sdk.api;

public class a_2 {
    // Interstitial ad type
    public enum a_3 { INTERSTITIAL, REWARDED_VIDEO }
}
