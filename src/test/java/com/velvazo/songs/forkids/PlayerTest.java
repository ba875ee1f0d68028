/*
 * Drives the Player activity through its UI under Robolectric. Each test starts a local settings
 * server, opens StartActivity, follows the intent it starts into Player and waits for the banner.
 * Helpers read view texts, click views, tap grid rows and fetch the posted notification. restart()
 * destroys Player and reopens the whole chain, which lets a test check what was saved rather than
 * held in memory. After each test the controller is destroyed and the server stopped.
 */
package com.velvazo.songs.forkids;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvazo.songs.forkids.Services.CreateNotification;
import com.velvazo.songs.forkids.Services.OnClearFromRecentService;

import configserver.RemoteConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

/** Tests through Player as StartActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private ActivityController<Player> controller;
    private Player player;
    private RemoteConfigServer server;

    @Before
    public void start() throws Exception {
        server = RemoteConfigServer.start(RemoteConfigServer.DEFAULT_SETTINGS);
        // The shadow player needs each song's length: 2 s, as the placeholder assets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Frames run only as the clock is moved, or the endless sun rotation never lets idle() end.
        ShadowChoreographer.setPaused(true);
        // likeList is a static field shared across tests; resetting it to false starts every test
        // on the full song list, which the liked-list tests rely on.
        Player.likeList = false;
        open();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        server.stop();
    }

    private void open() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // StartActivity finishes itself after starting Player; the test fails here if it stays
        // open.
        assertTrue(start.isFinishing());
        // Player is built from the intent StartActivity started, so it sees the same extras as in
        // a real launch.
        controller = Robolectric.buildActivity(Player.class, shadowOf(start).getNextStartedActivity()).setup();
        player = controller.get();
        // The SDK fetches settings and loads the banner off the main thread; waiting for it keeps
        // no load in flight when a test ends (the shared manager would wait for it for good).
        View banner = player.findViewById(R.id.bannerView);
        // Up to 100 rounds of 100 ms, about 10 s; the loop stops early once the banner is visible,
        // and otherwise falls through without failing.
        for (int i = 0; i < 100 && banner.getVisibility() != View.VISIBLE; i++) {
            // parkNanos waits in real time so background work advances, then idleFor moves the
            // paused clock by the same amount.
            LockSupport.parkNanos(100_000_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void restart() {
        controller.pause().stop().destroy();
        // Draining the looper after destroy runs whatever teardown posted before the new
        // StartActivity and Player are opened.
        shadowOf(Looper.getMainLooper()).idle();
        open();
    }

    private String text(int id) { return ((TextView) player.findViewById(id)).getText().toString(); }

    private GridView grid() { return player.findViewById(R.id.songsList); }

    private void click(int id) { player.findViewById(id).performClick(); }

    private void tapSong(int position) {
        // Calls the grid's item-click listener with a null view and the position also passed as
        // the id, then drains the looper so posted work runs before the test checks anything.
        grid().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification the shadow manager holds under CreateNotification's id, or null
        // once it has been cancelled, as notificationActionsReachPlayer expects.
        return shadowOf(nm).getNotification(CreateNotification.NOTIFICATION_ID);
    }

    @Test
    public void startShowsGridAndFirstSong() {
        assertNotNull(StartActivity.manager);
        // On open the grid lists all three songs and the first is selected. The time shows only
        // its length: 2000 ms reads "0:2", minutes then seconds with no padding.
        assertEquals(3, grid().getAdapter().getCount());
        assertEquals(View.VISIBLE, grid().getVisibility());
        assertEquals("1. Placeholder song A", text(R.id.storyName));
        assertEquals("0:2", text(R.id.storyTime));
        assertTrue(text(R.id.songText).startsWith("Placeholder lyrics A"));
    }

    @Test
    public void tapPlaysAndPauses() {
        // Tapping row 1 selects and plays the second song, so after 1000 ms of clock the time
        // reads elapsed/length, "0:1/0:2".
        tapSong(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("2. Placeholder song B", text(R.id.storyName));
        assertEquals("0:1/0:2", text(R.id.storyTime));
        // Pressing play again pauses. Three more seconds would run past the 2 s end if the song
        // were still playing, so the unchanged "0:1/0:2" shows the position stopped.
        click(R.id.bt_play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("0:1/0:2", text(R.id.storyTime));
    }

    @Test
    public void nextPreviousWrapAndCompletionAdvances() {
        // Previous from the first song wraps to the last (index 2), and next from there wraps back
        // to the first.
        click(R.id.bt_previous);
        assertEquals("3. Placeholder song C", text(R.id.storyName));
        click(R.id.bt_next);
        assertEquals("1. Placeholder song A", text(R.id.storyName));
        tapSong(0);
        // 2500 ms passes song A's 2000 ms end, so completion moves on to song B.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("2. Placeholder song B", text(R.id.storyName));
        // With looping on, another 2000 ms passes B's end again but the title stays on B instead
        // of advancing.
        click(R.id.bt_loop_song);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("2. Placeholder song B", text(R.id.storyName));
    }

    @Test
    public void likeSurvivesRestartAndFiltersList() {
        // The long-click listener is called directly with the adapter's view for row 1, which
        // marks that song as liked.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), grid().getAdapter().getView(1, null, grid()), 1, 1);
        // Restart reopens from StartActivity, so the liked flag below must come from saved state.
        restart();
        assertTrue(((Model) grid().getItemAtPosition(1)).isLikeSong());
        click(R.id.bt_like_list);
        // With only row 1 liked, the filter leaves one item, and its getsNo of 1 matches that row.
        assertEquals(1, grid().getAdapter().getCount());
        assertEquals(1, ((Model) grid().getItemAtPosition(0)).getsNo());
    }

    @Test
    public void emptyLikedListShowsToastAndKeepsAll() {
        // With nothing liked, the filter button shows a toast and the list stays unfiltered.
        click(R.id.bt_like_list);
        assertEquals("Список пуст. Добавте песен", ShadowToast.getTextOfLatestToast());
        assertFalse(Player.likeList);
        assertEquals(3, grid().getAdapter().getCount());
    }

    @Test
    public void lyricsAndTextSizeSaved() {
        // Switching to lyrics hides the grid and shows the scrolling text view.
        click(R.id.bt_songs_list_text);
        assertEquals(View.GONE, grid().getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.scrollText).getVisibility());
        // One step up from the starting size; this is the size the final assertion expects after
        // two restarts.
        click(R.id.bt_text_size_up);
        restart();
        // A later session that taps other buttons keeps the saved size.
        click(R.id.bt_play);
        click(R.id.bt_play);
        restart();
        TextView lyrics = player.findViewById(R.id.songText);
        // getTextSize is in pixels; pxToDp converts it back so the check does not depend on screen
        // density.
        assertEquals(17f, player.pxToDp(lyrics.getTextSize()), 0.01f);
    }

    @Test
    public void panelHideShowAndBack() {
        tapSong(0);
        click(R.id.sun);
        // A non-null color filter on the song image's drawable shows that the sun button tinted
        // it.
        assertNotNull(((ImageView) player.findViewById(R.id.songImg)).getDrawable().getColorFilter());
        View panel = player.findViewById(R.id.mp_player);
        // A click hides the player panel and a long click shows it again.
        click(R.id.bt_hide_show_player);
        assertEquals(View.GONE, panel.getVisibility());
        player.findViewById(R.id.bt_hide_show_player).performLongClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(R.id.bt_songs_list_text);
        // The first back leaves the lyrics view for the grid, the second does not finish the
        // activity, and only the third finishes it.
        player.onBackPressed();
        assertEquals(View.VISIBLE, grid().getVisibility());
        player.onBackPressed();
        assertFalse(player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void notificationActionsReachPlayer() {
        tapSong(0);
        // The notification title is the bare song name, without the number prefix the screen
        // shows.
        assertEquals("Placeholder song A", notification().extras.getString(Notification.EXTRA_TITLE));
        // The action's own intent, handed to Player's receiver.
        player.broadcastReceiver.onReceive(player, shadowOf(notification().actions[2].actionIntent).getSavedIntent());
        // Action index 2 moved the player on to the next song.
        assertEquals("2. Placeholder song B", text(R.id.storyName));
        assertEquals(R.drawable.ic_play_arrow_black_24dp, notification().actions[1].getIcon().getResId());
        // Removing the task through the service cancels the notification, so the lookup returns
        // null.
        Robolectric.buildService(OnClearFromRecentService.class).create().get().onTaskRemoved(null);
        assertNull(notification());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void bannerShownWhenLoaded() {
        com.velvovik.sdk.CASBannerView banner = player.findViewById(R.id.bannerView);
        assertSame(StartActivity.manager, banner.getManager());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner takes a banner's height; the grid keeps its own and the panel stays on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Expects 50 dp converted to pixels at the screen's density, e.g. 50 px at density 1.0 or
        // 100 px at 2.0.
        assertEquals(Math.round(50 * player.getResources().getDisplayMetrics().density), banner.getHeight());
        assertTrue(grid().getHeight() > 0);
        View panel = player.findViewById(R.id.mp_player);
        // The panel's bottom edge stays inside its parent, so the banner pushes nothing off
        // screen.
        assertTrue(panel.getBottom() <= ((View) panel.getParent()).getHeight());
    }
}
