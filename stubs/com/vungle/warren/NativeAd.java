// Stand-in for the Vungle SDK native ad (members the project calls). Answers on the main looper
// with fixed placeholder texts.
package com.vungle.warren;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import com.vungle.warren.error.VungleException;
import com.vungle.warren.ui.view.MediaView;
import java.util.List;

public class NativeAd {
    private final String placement;
    private NativeAdListener listener;
    private boolean loaded;

    public NativeAd(Context context, String placement) {
        this.placement = placement;
    }

    public void loadAd(AdConfig config, String markup, NativeAdListener listener) {
        this.listener = listener;
        Vungle.post(() -> {
            if (!Vungle.isInitialized()) {
                listener.onAdLoadError(placement, new VungleException(9));
                return;
            }
            loaded = true;
            listener.onNativeAdLoaded(this);
        });
    }

    /**
     * Fixed texts whatever was loaded; Vungle gives the served ad's own texts.
     */
    public String getAdTitle() { return "Stand-in ad"; }

    public String getAdBodyText() { return "Stand-in native ad body"; }

    public String getAdCallToActionText() { return "Open"; }

    public Double getAdStarRating() { return 5.0; }

    public String getAdSponsoredText() { return ""; }

    public String getAppIcon() { return ""; }

    public boolean canPlayAd() { return loaded; }

    public void setAdOptionsRootView(FrameLayout view) {
    }

    public void registerViewForInteraction(NativeAdLayout layout, MediaView media, View icon, List<View> clickable) {
        // Reports an impression right away; Vungle waits until the ad is actually seen on screen.
        Vungle.post(() -> listener.onAdImpression(placement));
    }

    public void unregisterView() {
    }

    public void destroy() {
        loaded = false;
    }
}
