// Stand-in for the IronSource context provider (members called by the project only).
package com.ironsource.environment;

import android.app.Activity;

public class ContextProvider {
    private static final ContextProvider instance = new ContextProvider();

    public static ContextProvider getInstance() {
        return instance;
    }

    /**
     * Does nothing; IronSource keeps this activity as its current one.
     */
    public void updateActivity(Activity activity) {
    }
}
