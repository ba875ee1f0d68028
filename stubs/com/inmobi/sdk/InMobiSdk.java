// Stand-in for the InMobi SDK entry point: only the members the project calls.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Map;
import org.json.JSONObject;

public class InMobiSdk {
    private static boolean initialized;

    public static String getVersion() {
        return "10.1.4";
    }

    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        // Always succeeds whatever the account id; InMobi can pass an error here.
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitializationComplete(null);
        });
    }

    public static String getToken(Map<String, String> extras, String keywords) {
        return initialized ? "stand-in-inmobi-token" : null;
    }
}
