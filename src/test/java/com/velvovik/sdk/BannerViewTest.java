/*
 * Tests CASBannerView in a single activity. banner() starts a settings server, initializes a
 * manager and sets its last-page content. It then creates a banner view whose listener appends
 * "loaded", "presented" or "failed" to a shared list, and makes it the activity's content. Each
 * test drives the looper with waitUntil and compares that list in three cases: a normal load
 * followed by a refresh, a load with the banner placement removed from the settings, and that same
 * removal with last-page content set.
 */
package com.velvovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velvovik.sdk.nativead.CASNativeView;

import configserver.RemoteConfigServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** CASBannerView with a manager, loading from the Unity stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "configserver")
public class BannerViewTest {

    private RemoteConfigServer server;
    private final List<String> events = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void stopServer() {
        // server is assigned in banner(), which every test calls, so it is always set here.
        server.stop();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Unlike the Kotlin helper this does not fail on timeout. Each round moves the clock 100
        // ms but sleeps only 20 ms, so timers such as the refresh run ahead of wall time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Starts the config stand-in, a manager and a banner view in the activity. */
    private CASBannerView banner(String settings, String id, LastPageAdContent lastPage) throws Exception {
        server = RemoteConfigServer.start(settings);
        // A one-slot array, because the lambda can only capture effectively final locals.
        boolean[] ready = new boolean[1];
        MediationManager manager = CAS.buildManager().withManagerId(id)
                .withCompletionListener(config -> ready[0] = true).initialize(activity);
        waitUntil(() -> ready[0]);
        // Set before the view is created; the first two tests pass null.
        manager.setLastPageAdContent(lastPage);
        CASBannerView view = new CASBannerView(activity, manager);
        view.setAdListener(new AdViewListener() {
            @Override
            public void onAdViewLoaded(CASBannerView v) { events.add("loaded"); }

            @Override
            public void onAdViewPresented(CASBannerView v, AdStatusHandler info) { events.add("presented"); }

            @Override
            public void onAdViewFailed(CASBannerView v, AdError error) { events.add("failed"); }
        });
        // The tests never call a load method, so loading begins from the view and its manager
        // alone once the view is set as content.
        activity.setContentView(view);
        return view;
    }

    @Test
    public void loadsThenPresentsAndRefreshes() throws Exception {
        CASBannerView view = banner(RemoteConfigServer.DEFAULT_SETTINGS, "com.test.banner", null);
        waitUntil(() -> events.contains("presented"));
        // Exactly loaded then presented, with nothing else recorded.
        assertEquals(List.of("loaded", "presented"), events);
        View first = view.getChildAt(0);
        assertTrue(view.isAdReady());

        // A refresh interval of 10 makes the view load again; the wait needs both a third event
        // and a child view different from the first.
        view.setRefreshInterval(10);
        waitUntil(() -> events.size() > 2 && view.getChildAt(0) != first);
        // The refresh reports loaded again as the third event.
        assertEquals("loaded", events.get(2));
        assertTrue(view.getChildAt(0) != first);
    }

    @Test
    public void noFillFails() throws Exception {
        // With the banner placement string removed from the default settings there is nothing to
        // fill, so the first event is failed.
        banner(RemoteConfigServer.DEFAULT_SETTINGS.replace("Banner_Android", ""), "com.test.nofill", null);
        waitUntil(() -> events.contains("failed"));
        assertEquals("failed", events.get(0));
    }

    @Test
    public void lastPageRendersAsNativeBanner() throws Exception {
        // The same missing placement, but with last-page content set the view renders that content
        // as a native banner instead of failing.
        CASBannerView view = banner(RemoteConfigServer.DEFAULT_SETTINGS.replace("Banner_Android", ""),
                "com.test.lastpage", new LastPageAdContent("Our app", "Songs", "https://127.0.0.1/", "", ""));
        waitUntil(() -> view.getChildAt(0) instanceof CASNativeView);
        CASNativeView nativeView = (CASNativeView) view.getChildAt(0);
        assertEquals("Our app", ((TextView) nativeView.getHeadlineView()).getText().toString());
        assertEquals("Songs", nativeView.getBodyView().getText().toString());
        // Rendering the last-page content still counts as a load.
        assertTrue(events.contains("loaded"));
    }
}
