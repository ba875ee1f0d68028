// Stand-in for the Vungle SDK native ad layout (members the project calls).
package com.vungle.warren;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {
    public NativeAdLayout(Context context) {
        super(context);
    }

    public void disableLifeCycleManagement(boolean disable) {
    }

    /**
     * Empty in this stub, unlike the SDK's layout, which draws the loaded native ad.
     */
    public void renderNativeAd() {
    }

    public void finishNativeAd() {
    }
}
