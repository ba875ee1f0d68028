// Stand-in for the Chartboost SDK rewarded ad: as the interstitial stand-in, and earns the reward on show.
package com.chartboost.sdk.ads;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.RewardEvent;

public class Rewarded extends Interstitial {

    private final RewardedCallback callback;

    public Rewarded(String location, RewardedCallback callback, Mediation mediation) {
        super(location, callback, mediation);
        this.callback = callback;
    }

    @Override
    void onShown() {
        callback.onRewardEarned(new RewardEvent());
    }
}
