// Stand-in for the Vungle SDK banner view (members the project calls).
package com.vungle.warren;

import android.content.Context;
import android.widget.FrameLayout;

public class VungleBanner extends FrameLayout {
    private final String placement;
    private final AdConfig.AdSize size;
    private final PlayAdCallback callback;

    public VungleBanner(Context context, String placement, AdConfig.AdSize size, PlayAdCallback callback) {
        super(context);
        this.placement = placement;
        this.size = size;
        this.callback = callback;
    }

    // Measures to the banner size it was given (dp to px).
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(size.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(size.getHeight() * density), heightMeasureSpec));
    }

    public void disableLifeCycleManagement(boolean disable) {
    }

    public void setAdVisibility(boolean visible) {
    }

    /** Shows the banner: the impression comes back on the main looper. */
    public void renderAd() {
        Vungle.post(() -> callback.onAdViewed(placement));
    }

    /**
     * Does nothing here, while the SDK's banner releases its ad on destroy.
     */
    public void destroyAd() {
    }
}
