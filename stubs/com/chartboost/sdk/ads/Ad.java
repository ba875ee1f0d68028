// Stand-in for the Chartboost SDK ad (members called by the project only).
package com.chartboost.sdk.ads;

public interface Ad {
    String getLocation();

    boolean isCached();

    void cache();

    void show();

    void clearCache();
}
