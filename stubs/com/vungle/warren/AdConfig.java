// Stand-in for the Vungle SDK ad config (members the project calls).
package com.vungle.warren;

public class AdConfig {
    public enum AdSize { BANNER, BANNER_LEADERBOARD, VUNGLE_MREC }

    private boolean muted;

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
