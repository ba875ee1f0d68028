// Stand-in for the Google Mobile Ads banner view: only destroy(), which the app calls.
package com.google.android.gms.ads;

public class AdView {
    public void destroy() {
    }
}
