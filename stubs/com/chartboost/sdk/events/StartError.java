// Stand-in for the Chartboost SDK error (members called by the project only).
package com.chartboost.sdk.events;

public class StartError {
    public enum Code { INTERNAL }

    public Code getCode() {
        // Always INTERNAL in this stub; the real error carries the code it was given.
        return Code.INTERNAL;
    }
}
