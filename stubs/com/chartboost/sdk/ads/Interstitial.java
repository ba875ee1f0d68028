// Stand-in for the Chartboost SDK interstitial: only the members the project calls; cache and show answer on the main looper.
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;
import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.DismissibleAdCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowEvent;

public class Interstitial implements Ad {

    final Handler main = new Handler(Looper.getMainLooper());
    private final String location;
    private final DismissibleAdCallback callback;
    private boolean cached;

    public Interstitial(String location, DismissibleAdCallback callback, Mediation mediation) {
        this.location = location;
        this.callback = callback;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public boolean isCached() {
        return cached;
    }

    // Any non-empty location caches; an empty one reports NO_AD_FOUND.
    @Override
    public void cache() {
        main.post(() -> {
            cached = !location.isEmpty();
            callback.onAdLoaded(new CacheEvent(location),
                    cached ? null : new CacheError(CacheError.Code.NO_AD_FOUND, null));
        });
    }

    @Override
    public void show() {
        // In this stub, show runs straight through to dismissal even with nothing cached; the real
        // SDK then reports a ShowError to onAdShown.
        main.post(() -> {
            callback.onAdRequestedToShow(new ShowEvent());
            callback.onImpressionRecorded(new ImpressionEvent(location, this));
            callback.onAdShown(new ShowEvent(), null);
            onShown();
            cached = false;
            callback.onAdDismiss(new DismissEvent());
        });
    }

    void onShown() {
    }

    @Override
    public void clearCache() {
        cached = false;
    }
}
