// Stand-in for the Chartboost SDK COPPA consent (members called by the project only).
package com.chartboost.sdk.privacy.model;

public class COPPA {
    public COPPA(boolean isChildDirected) {
    }
}
