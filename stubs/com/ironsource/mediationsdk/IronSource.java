// Stand-in for the IronSource SDK: only the members the project calls; loads and shows answer on the main looper.
package com.ironsource.mediationsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

public final class IronSource {

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static LevelPlayInterstitialListener interstitialListener;
    private static LevelPlayRewardedVideoManualListener rewardedListener;
    private static AdInfo interstitial;
    private static AdInfo rewarded;

    /** Starts the SDK with the app key; the answer comes on the main looper. */
    public static void init(Context context, String appKey, InitializationListener listener) {
        main.post(listener::onInitializationComplete);
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setLevelPlayRewardedVideoManualListener(LevelPlayRewardedVideoManualListener listener) {
        rewardedListener = listener;
    }

    /**
     * Never called back; IronSource reports each impression's data to registered listeners.
     */
    public static void addImpressionDataListener(ImpressionDataListener listener) {
    }

    public static void removeImpressionDataListener(ImpressionDataListener listener) {
    }

    public static void loadInterstitial() {
        main.post(() -> {
            interstitial = new AdInfo("inter");
            if (interstitialListener != null) interstitialListener.onAdReady(interstitial);
        });
    }

    public static boolean isInterstitialReady() {
        return interstitial != null;
    }

    public static void showInterstitial() {
        AdInfo info = interstitial;
        interstitial = null;
        LevelPlayInterstitialListener listener = interstitialListener;
        // Opens, succeeds and closes at once, even with nothing loaded (info null); IronSource
        // reports a show failure then and closes only when the user does.
        main.post(() -> {
            if (listener == null) return;
            listener.onAdOpened(info);
            listener.onAdShowSucceeded(info);
            listener.onAdClosed(info);
        });
    }

    public static void loadRewardedVideo() {
        main.post(() -> {
            rewarded = new AdInfo("reward");
            if (rewardedListener != null) rewardedListener.onAdReady(rewarded);
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return rewarded != null;
    }

    public static void showRewardedVideo() {
        AdInfo info = rewarded;
        rewarded = null;
        LevelPlayRewardedVideoManualListener listener = rewardedListener;
        // Rewards and closes at once without waiting for the user, as above.
        main.post(() -> {
            if (listener == null) return;
            listener.onAdOpened(info);
            listener.onAdRewarded(new Placement(), info);
            listener.onAdClosed(info);
        });
    }
}
