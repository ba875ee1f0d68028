// Stand-in for the Vungle SDK banner config (members the project calls).
package com.vungle.warren;

public class BannerAdConfig extends AdConfig {
    private final AdConfig.AdSize size;

    public BannerAdConfig(AdConfig.AdSize size) {
        this.size = size;
    }

    public AdConfig.AdSize getAdSize() {
        return size;
    }
}
