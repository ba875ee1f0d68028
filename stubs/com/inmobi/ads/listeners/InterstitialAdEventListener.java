// Stand-in for the InMobi interstitial listener (members the project calls).
package com.inmobi.ads.listeners;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import java.util.Map;

/**
 * Every callback must be implemented here; InMobi's abstract class supplies empty defaults.
 */
public interface InterstitialAdEventListener {
    void onAdFetchSuccessful(InMobiInterstitial ad, AdMetaInfo info);

    void onAdLoadSucceeded(InMobiInterstitial ad, AdMetaInfo info);

    void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

    void onAdDisplayed(InMobiInterstitial ad, AdMetaInfo info);

    void onAdClicked(InMobiInterstitial ad, Map<Object, Object> params);

    void onRewardsUnlocked(InMobiInterstitial ad, Map<Object, Object> rewards);

    void onAdDismissed(InMobiInterstitial ad);
}
