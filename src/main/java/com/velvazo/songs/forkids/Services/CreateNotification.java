/*
 * Builds and posts the single playback notification for the given song, with previous, play and
 * next actions. Each action is a broadcast pending intent that stays inside this app and carries
 * an actionname extra. Posting again under NOTIFICATION_ID replaces the shown notification instead
 * of adding one, and setOnlyAlertOnce keeps those updates silent.
 */
package com.velvazo.songs.forkids.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velvazo.songs.forkids.Model;
import com.velvazo.songs.forkids.R;

/** Posts the playback notification on "channel1"; its actions broadcast "TRACKS_TRACKS" to Player. */
public class CreateNotification {
    public static final String CHANNEL_ID = "channel1";
    public static final int NOTIFICATION_ID = 1;

    public static void createNotification(Context context, Model model, int playbutton) {
        // From API 26 the builder needs a channel id; this method doesn't create channel1, so it
        // must exist before the first call.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.note)
                .setContentTitle(model.getSongName())
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .addAction(0, context.getString(R.string.bt_previous), action(context, "actionprevious", 0))
                .addAction(playbutton, context.getString(R.string.bt_play), action(context, "actionplay", 1))
                .addAction(0, context.getString(R.string.bt_next), action(context, "actionnext", 2));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }

    // Each action needs its own request code, as the intents differ only in extras.
    private static PendingIntent action(Context context, String name, int requestCode) {
        // setPackage limits the broadcast to this app, and the receiver tells the three actions
        // apart only by the actionname extra.
        Intent intent = new Intent("TRACKS_TRACKS").setPackage(context.getPackageName()).putExtra("actionname", name);
        // FLAG_UPDATE_CURRENT refreshes the extras of a pending intent already held under this
        // request code; FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
