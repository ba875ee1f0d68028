// Stand-in for the Vungle SDK banners (members the project calls). Answers on the main looper.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public class Banners {
    public static void loadBanner(String placement, String markup, BannerAdConfig config, LoadAdCallback callback) {
        Vungle.post(() -> {
            if (!Vungle.isInitialized()) callback.onError(placement, new VungleException(9));
            else callback.onAdLoad(placement);
        });
    }

    public static VungleBanner getBanner(String placement, String markup, BannerAdConfig config, PlayAdCallback callback) {
        // Always returns a banner, even before a load; Vungle returns null when none is ready.
        return new VungleBanner(Vungle.context, placement, config.getAdSize(), callback);
    }
}
