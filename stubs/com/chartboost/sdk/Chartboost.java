// Stand-in for the Chartboost SDK: only the members the project calls; start answers on the main looper.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.chartboost.sdk.callbacks.StartCallback;

public class Chartboost {

    private static boolean started;

    public static String getSDKVersion() {
        return "9.10.0";
    }

    public static void setLoggingLevel(LoggingLevel level) {
    }

    public static boolean isSdkStarted() {
        return started;
    }

    public static void startWithAppId(Context context, String appId, String appSignature, StartCallback callback) {
        // Always succeeds here; the real SDK can end start with a StartError.
        new Handler(Looper.getMainLooper()).post(() -> {
            started = true;
            callback.onStartCompleted(null);
        });
    }

    // Takes a GDPR, CCPA or COPPA consent.
    public static void addDataUseConsent(Context context, Object consent) {
    }
}
