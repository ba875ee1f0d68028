// Stand-in for the InMobi interstitial (members the project calls). Answers on the main looper;
// the fetched bid is a fixed 1.0.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import java.util.HashMap;
import org.json.JSONObject;

public class InMobiInterstitial {
    private final InterstitialAdEventListener listener;
    private final AdMetaInfo info = new AdMetaInfo(1.0, new JSONObject());

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public PreloadManager getPreloadManager() {
        return new PreloadManager() {
            public void preload() {
                post(() -> listener.onAdFetchSuccessful(InMobiInterstitial.this, info));
            }

            public void load() {
                post(() -> listener.onAdLoadSucceeded(InMobiInterstitial.this, info));
            }
        };
    }

    public void show() {
        // Displays, unlocks rewards and dismisses in one go; with InMobi, dismissal waits for the
        // user to close the ad.
        post(() -> {
            listener.onAdDisplayed(this, info);
            listener.onRewardsUnlocked(this, new HashMap<>());
            listener.onAdDismissed(this);
        });
    }
}
