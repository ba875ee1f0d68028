// Stand-in for the Vungle SDK native ad listener (members the project calls).
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface NativeAdListener {
    void onNativeAdLoaded(NativeAd ad);

    void onAdLoadError(String id, VungleException exception);

    void onAdPlayError(String id, VungleException exception);

    void onAdClick(String id);

    void onAdLeftApplication(String id);

    void creativeId(String id);

    void onAdImpression(String id);
}
