/*
 * Opens the app the way a user would and prints what it shows, asserting nothing. A local settings
 * server is started first. StartActivity is built, and the intent it starts is used to build
 * Player. The main looper is then driven until the banner becomes visible or the wait runs out.
 * The song title, time text, grid item count and banner state go to standard output, and the
 * server is stopped.
 */
package com.velvazo.songs.forkids;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import configserver.RemoteConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Start command (mvn test -Dtest=AppLauncher): StartActivity → Player, then prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        RemoteConfigServer server = RemoteConfigServer.start(RemoteConfigServer.DEFAULT_SETTINGS);
        // Every media source reports a length of 2000 ms, so song times and completion come out
        // finite and predictable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Frames advance only when the looper clock is moved, so idling can finish even if an
        // animation keeps asking for frames.
        ShadowChoreographer.setPaused(true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Player is built from the exact intent StartActivity started, so it receives the same
        // extras a real launch would.
        Player player = Robolectric.buildActivity(Player.class, shadowOf(start).getNextStartedActivity()).setup().get();
        View banner = player.findViewById(R.id.bannerView);
        // The SDK fetches its settings and loads the banner off the main thread: wait up to 20 s.
        for (int i = 0; i < 200 && banner.getVisibility() != View.VISIBLE; i++) {
            // A real sleep lets the background thread make progress, then idleFor moves the paused
            // clock by the same 100 ms so the callbacks it posted are delivered.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("SCREEN song: " + ((TextView) player.findViewById(R.id.storyName)).getText());
        System.out.println("SCREEN time: " + ((TextView) player.findViewById(R.id.storyTime)).getText());
        System.out.println("SCREEN songs in grid: " + ((android.widget.GridView) player.findViewById(R.id.songsList)).getCount());
        // The loop can end by timing out without failing, so false here means the banner never
        // became visible within the wait.
        System.out.println("SCREEN banner shown: " + (banner.getVisibility() == View.VISIBLE));
        server.stop();
    }
}
