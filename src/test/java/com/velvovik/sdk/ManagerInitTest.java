/*
 * Checks manager start-up through CAS.buildManager against a RemoteConfigServer that runs with
 * DEFAULT_SETTINGS around each test. The tests assert the completion configuration, the query the
 * server recorded and the order of Interstitial networks. Further tests cover loading and then
 * disabling interstitials, reuse of a manager ID, an empty ID and the active-network pattern.
 * Asynchronous work is awaited by idling the Robolectric main looper in bounded polling loops.
 */
package com.velvovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.velvovik.internal.impl.MediationManagerImpl;
import com.velvovik.sdk.mediation.MediationUnit;

import configserver.RemoteConfigServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Manager start-up with settings from the remote config stand-in. */
@RunWith(RobolectricTestRunner.class)
// Own sandbox: AdsCore keeps the first test-mode choice for the whole process.
@Config(instrumentedPackages = "com.velvovik.internal.impl")
public class ManagerInitTest {

    private RemoteConfigServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = RemoteConfigServer.start(RemoteConfigServer.DEFAULT_SETTINGS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Shared with TestAdModeTest. It runs up to 200 rounds of idling the main looper and sleeping
     * 50 ms, about 10 seconds in all, until result[0] is set. On timeout it returns quietly, so
     * the caller's first use of result[0] throws a NullPointerException.
     */
    static void waitFor(InitialConfiguration[] result) throws InterruptedException {
        for (int i = 0; i < 200 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void initializesWithNetworksFromServer() throws Exception {
        // A one-element array lets the listener lambda store the configuration, since lambdas can
        // only capture effectively final locals.
        InitialConfiguration[] result = new InitialConfiguration[1];
        MediationManager manager = CAS.buildManager().withManagerId("com.test.remote")
                .withConsentFlow(new ConsentFlow(false))
                .withCompletionListener(config -> result[0] = config).initialize(app);
        waitFor(result);

        assertSame(manager, result[0].getManager());
        assertNull(result[0].getError());
        assertEquals("US", result[0].getCountryCode());
        // The recorded query must begin with the manager ID as its first parameter, followed by
        // further ones.
        assertTrue(server.queries.stream().anyMatch(q -> q.startsWith("id=com.test.remote&")));
        MediationManagerImpl impl = (MediationManagerImpl) manager;
        assertTrue(impl.isInitialized());
        List<String> networks = new ArrayList<>();
        for (MediationUnit unit : impl.getData(AdType.Interstitial, false, null)) {
            networks.add(unit.getNetwork());
        }
        assertEquals(List.of("Unity", "IronSource"), networks);
    }

    @Test
    public void loadsAdsAndDisablesType() throws Exception {
        List<AdType> loaded = new CopyOnWriteArrayList<>();
        MediationManager manager = CAS.buildManager().withManagerId("com.test.events")
                .withConsentFlow(new ConsentFlow(false)).initialize(app);
        manager.getOnAdLoadEvent().add(new AdLoadCallback() {
            @Override public void onAdLoaded(AdType type) { loaded.add(type); }
            @Override public void onAdFailedToLoad(AdType type, String error) { }
        });
        // A null type changes nothing, and the manager still loads.
        manager.setEnabled(null, true);
        // Same bound as waitFor; if no interstitial is ready within about 10 seconds, the
        // assertion below fails.
        for (int i = 0; i < 200 && !manager.isInterstitialReady(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(loaded.contains(AdType.Interstitial));
        manager.setEnabled(AdType.Interstitial, false);
        // Waits about 2 seconds (100 × 20 ms) for the type to read as disabled before readiness is
        // checked.
        for (int i = 0; i < 100 && manager.isEnabled(AdType.Interstitial); i++) Thread.sleep(20);
        assertFalse(manager.isInterstitialReady());
    }

    @Test
    public void sameIdReturnsSameManager() {
        MediationManager first = CAS.buildManager().withManagerId("com.test.same")
                .withConsentFlow(new ConsentFlow(false)).initialize(app);
        // A second build with the same ID and no consent flow must return the very same instance.
        assertSame(first, CAS.buildManager().withManagerId("com.test.same").initialize(app));
    }

    @Test
    public void emptyIdIsAnError() {
        InitialConfiguration[] result = new InitialConfiguration[1];
        MediationManager manager = CAS.buildManager()
                .withCompletionListener(config -> result[0] = config).initialize(app);
        // An empty ID still gives a manager named "Invalid". The test reads result[0] without
        // waiting, so the listener must get the error before initialize returns.
        assertEquals("Invalid", manager.getManagerID());
        assertTrue(result[0].getError().startsWith("The CAS ID cannot be empty"));
        // Without a completion listener, the empty ID makes initialize throw. fail() raises an
        // AssertionError, which is not a RuntimeException, so it escapes the catch.
        try {
            CAS.buildManager().initialize(app);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void activeNetworksFollowPattern() {
        String pattern = AdNetwork.getActiveNetworkPattern();
        // The pattern has one character per AdNetwork constant, and every character other than '0'
        // marks an active network, so a pattern of 1010 would mean two.
        assertEquals(AdNetwork.values().length, pattern.length());
        List<String> active = AdNetwork.getActiveNetworks();
        assertTrue(active.contains(AdNetwork.UNITYADS));
        assertEquals(pattern.replace("0", "").length(), active.size());
        for (String network : active) assertTrue(AdNetwork.isActiveNetwork(network));
    }
}
