// Stand-in for the Chartboost SDK cache event (members called by the project only).
package com.chartboost.sdk.events;

public class CacheEvent {
    private final String adID;

    public CacheEvent(String adID) {
        this.adID = adID;
    }

    public String getAdID() {
        return adID;
    }
}
