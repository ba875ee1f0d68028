// Stand-in for Google AppSet (not the real SDK): hands out one app-set id per process.
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet {
    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient();
    }
}
