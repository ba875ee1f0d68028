// Stand-in for the Kidoz SDK entry class (members called by the project only).
package com.kidoz.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.kidoz.sdk.api.interfaces.SDKEventListener;

public class KidozSDK {
    /** Starts the SDK with the publisher's app id; the answer comes on the main looper. */
    public static void initialize(Context context, String appId, SDKEventListener listener) {
        // Always succeeds whatever the app id; Kidoz can call onInitError.
        new Handler(Looper.getMainLooper()).post(listener::onInitSuccess);
    }

    public static String getSDKVersion() {
        return "8.9.8";
    }
}
