/*
 * Runs only to receive onTaskRemoved: it cannot be bound, is not restarted if killed, and on task
 * removal cancels every notification of the app before stopping itself.
 */
package com.velvazo.songs.forkids.Services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Removes the playback notification when the app's task is swiped away. */
public class OnClearFromRecentService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return START_NOT_STICKY; }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        stopSelf();
    }
}
