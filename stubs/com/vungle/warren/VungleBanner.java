// Stand-in for the Vungle SDK banner view (members the project calls).
package com.vungle.warren;

import android.content.Context;
import android.widget.FrameLayout;

public class VungleBanner extends FrameLayout {
    private final String placement;
    private final PlayAdCallback callback;

    public VungleBanner(Context context, String placement, PlayAdCallback callback) {
        super(context);
        this.placement = placement;
        this.callback = callback;
    }

    public void disableLifeCycleManagement(boolean disable) {
    }

    public void setAdVisibility(boolean visible) {
    }

    /** Shows the banner: the impression comes back on the main looper. */
    public void renderAd() {
        Vungle.post(() -> callback.onAdViewed(placement));
    }

    public void destroyAd() {
    }
}
