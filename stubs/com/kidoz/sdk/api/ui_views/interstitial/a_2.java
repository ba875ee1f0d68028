// Stand-in for the Kidoz interstitial ad (KidozInterstitialAd, short name as the project imports it):
// only the members the project calls; load and show answer on the main looper.
package com.kidoz.sdk.api.ui_views.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class a_2 {

    // Interstitial listener: a load failed, b no fill, d loaded, e closed, g shown
    public interface a_3 {
        void a();

        void b();

        void d();

        void e();

        void g();
    }

    // Rewarded listener: c video completed, f (the project does nothing with it)
    public interface b {
        void c();

        void f();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private a_3 listener;
    private b rewardedListener;
    private boolean loaded;
    private boolean showing;

    public a_2(Activity activity, com.kidoz.sdk.api.a_2.a_3 type) {
    }

    public void a(a_3 listener) {
        this.listener = listener;
    }

    public void a(b listener) {
        rewardedListener = listener;
    }

    // Binds the activity
    public void a(Activity activity) {
    }

    // Is loaded
    public boolean a() {
        return loaded;
    }

    // Load
    public void b() {
        main.post(() -> {
            loaded = true;
            if (listener != null) listener.d();
        });
    }

    // Show
    public void d() {
        showing = true;
        main.post(() -> {
            if (listener != null) listener.g();
            if (rewardedListener != null) rewardedListener.c();
            loaded = false;
            showing = false;
            if (listener != null) listener.e();
        });
    }

    // Destroy
    public void e() {
        loaded = false;
        listener = null;
        rewardedListener = null;
    }

    // Is showing
    public boolean f() {
        return showing;
    }
}
