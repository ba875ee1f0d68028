// Stand-in for the Vungle (Liftoff Monetize) SDK: only the members the project calls.
// Loads and shows answer on the main looper.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.vungle.warren.error.VungleException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Vungle {
    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    static Context context;
    private static boolean initialized;
    private static final Set<String> loaded = new HashSet<>();

    public static void init(String appId, Context ctx, InitCallback callback) {
        context = ctx.getApplicationContext();
        post(() -> {
            initialized = true;
            callback.onSuccess();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Empty: every placement id is taken. */
    public static Collection<String> getValidPlacements() {
        return Collections.emptyList();
    }

    public static String getAvailableBidTokens(Context ctx, String placement, int size) {
        // A fixed token built from the placement name, unlike the SDK's generated bid token.
        return initialized ? "stand-in-bid-token-" + placement : null;
    }

    public static boolean canPlayAd(String placement, String markup) {
        return loaded.contains(placement);
    }

    public static void loadAd(String placement, String markup, AdConfig config, LoadAdCallback callback) {
        post(() -> {
            if (!initialized) {
                callback.onError(placement, new VungleException(9));
                return;
            }
            loaded.add(placement);
            callback.onAdLoad(placement);
        });
    }

    public static void playAd(String placement, String markup, AdConfig config, PlayAdCallback callback) {
        loaded.remove(placement);
        // Fires all callbacks at once, always rewarded and completed, unlike the SDK, which
        // reports them while an ad plays.
        post(() -> {
            callback.onAdStart(placement);
            callback.onAdViewed(placement);
            callback.onAdRewarded(placement);
            callback.onAdEnd(placement, true, false);
            callback.onAdEnd(placement);
        });
    }
}
