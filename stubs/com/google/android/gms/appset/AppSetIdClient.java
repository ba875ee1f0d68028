// Stand-in for Google AppSet (not the real SDK).
package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class AppSetIdClient {
    /**
     * A new random id each process start, unlike Play services, which keeps it across app
     * restarts.
     */
    private static final AppSetIdInfo INFO = new AppSetIdInfo(UUID.randomUUID().toString());

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        return new Task<>(INFO);
    }
}
