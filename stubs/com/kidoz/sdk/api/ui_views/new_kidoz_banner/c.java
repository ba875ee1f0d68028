// Stand-in for the Kidoz banner view (short name as the project imports it):
// only the members the project calls; load answers on the main looper.
package com.kidoz.sdk.api.ui_views.new_kidoz_banner;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class c extends View {

    private com.kidoz.sdk.api.ui_views.kidoz_banner.a_2 listener;
    private boolean loaded;

    public c(Context context) {
        super(context);
    }

    public void setActivity(Activity activity) {
    }

    public void setBannerPosition(a_2 position) {
    }

    public void setKidozBannerListener(com.kidoz.sdk.api.ui_views.kidoz_banner.a_2 listener) {
        this.listener = listener;
    }

    // Prepare
    public void k() {
    }

    // Is loaded
    public boolean e() {
        return loaded;
    }

    // Load
    public void g() {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (listener != null) listener.a();
        });
    }

    // Show
    public void l() {
        setVisibility(VISIBLE);
    }

    // Destroy
    public void c() {
        loaded = false;
        listener = null;
    }
}
