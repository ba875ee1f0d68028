// Stand-in for the InMobi banner listener (members the project calls).
package com.inmobi.ads.listeners;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import java.util.Map;

/**
 * Interface here; InMobi's abstract class supplies empty defaults.
 */
public interface BannerAdEventListener {
    void onAdFetchSuccessful(InMobiBanner ad, AdMetaInfo info);

    void onAdLoadSucceeded(InMobiBanner ad, AdMetaInfo info);

    void onAdLoadFailed(InMobiBanner ad, InMobiAdRequestStatus status);

    void onAdClicked(InMobiBanner ad, Map<Object, Object> params);
}
