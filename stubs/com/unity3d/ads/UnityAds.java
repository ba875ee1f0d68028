// Stand-in for the Unity Ads SDK: only the members the project calls; loads and shows answer on the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {

    public enum UnityAdsLoadError { NO_FILL, INVALID_ARGUMENT, INITIALIZE_FAILED, TIMEOUT }

    public enum UnityAdsShowError { TIMEOUT, INTERNAL_ERROR }

    public enum UnityAdsShowCompletionState { COMPLETED }

    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    private static final Handler main = new Handler(Looper.getMainLooper());

    public static String getVersion() {
        return "4.9.2";
    }

    /** Starts the SDK with the game id; the answer comes on the main looper. */
    public static void initialize(Context context, String gameId, IUnityAdsInitializationListener listener) {
        main.post(listener::onInitializationComplete);
    }

    // Any non-empty placement loads; an empty one fails with INVALID_ARGUMENT.
    public static void load(String placementId, IUnityAdsLoadListener listener) {
        main.post(() -> {
            if (placementId == null || placementId.isEmpty())
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "Empty placement");
            else
                listener.onUnityAdsAdLoaded(placementId);
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        // Starts and completes at once, loaded or not; Unity Ads reports a show failure for a
        // placement not loaded.
        main.post(() -> {
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
