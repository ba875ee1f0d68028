// Stand-in for the Chartboost SDK banner view: only the members the project calls; cache and show answer on the main looper.
package com.chartboost.sdk.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ShowEvent;

public class Banner extends View {

    /** Banner sizes in dp. */
    public enum BannerSize {
        STANDARD(320, 50), LEADERBOARD(728, 90), MEDIUM(300, 250);

        final int width;
        final int height;

        BannerSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String location;
    private final BannerSize size;
    private final BannerCallback callback;
    private boolean cached;

    public Banner(Context context, String location, BannerSize size, BannerCallback callback, Mediation mediation) {
        super(context);
        this.location = location;
        this.size = size;
        this.callback = callback;
    }

    // Measures to the banner size it was given (dp to px).
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(size.width * density), widthMeasureSpec),
                resolveSize(Math.round(size.height * density), heightMeasureSpec));
    }

    public boolean isCached() {
        return cached;
    }

    // Any non-empty location caches; an empty one reports NO_AD_FOUND.
    public void cache() {
        main.post(() -> {
            cached = !location.isEmpty();
            callback.onAdLoaded(new CacheEvent(location),
                    cached ? null : new CacheError(CacheError.Code.NO_AD_FOUND, null));
        });
    }

    public void show() {
        // This stub never calls onImpressionRecorded on show; the real banner reports an
        // impression once it is displayed.
        main.post(() -> {
            callback.onAdRequestedToShow(new ShowEvent());
            callback.onAdShown(new ShowEvent(), null);
        });
    }

    public void clearCache() {
        cached = false;
    }

    public void detach() {
    }
}
