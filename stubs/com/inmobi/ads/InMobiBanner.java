// Stand-in for the InMobi banner view (members the project calls). Answers on the main looper;
// the fetched bid is a fixed 1.0.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.inmobi.ads.listeners.BannerAdEventListener;
import org.json.JSONObject;

public class InMobiBanner extends FrameLayout {
    private BannerAdEventListener listener;
    private final AdMetaInfo info = new AdMetaInfo(1.0, new JSONObject());

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    private static void later(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored, so this banner never refreshes by itself; InMobi banners auto-refresh by default.
     */
    public void setEnableAutoRefresh(boolean enabled) {
    }

    public PreloadManager getPreloadManager() {
        return new PreloadManager() {
            public void preload() {
                later(() -> listener.onAdFetchSuccessful(InMobiBanner.this, info));
            }

            public void load() {
                later(() -> listener.onAdLoadSucceeded(InMobiBanner.this, info));
            }
        };
    }

    /** Loads the ad from a bid response markup. */
    public void load(byte[] markup) {
        later(() -> listener.onAdLoadSucceeded(this, info));
    }

    public void destroy() {
    }
}
