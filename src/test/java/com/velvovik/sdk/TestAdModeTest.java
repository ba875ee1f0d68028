/*
 * Runs one manager start with test ad mode on against a RemoteConfigServer with DEFAULT_SETTINGS,
 * waiting through ManagerInitTest.waitFor. The start must still succeed without error and read the
 * country code. The manager must also report demo ad mode, have no Interstitial mediation units
 * and serve the demo headline as its last page ad content.
 */
package com.velvovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velvovik.internal.impl.MediationManagerImpl;

import configserver.RemoteConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Test ad mode keeps the demo settings and takes only the plain fields from the remote config. */
@RunWith(RobolectricTestRunner.class)
// Own sandbox: AdsCore keeps the first test-mode choice for the whole process.
@Config(instrumentedPackages = "com.velvovik.sdk")
public class TestAdModeTest {

    @Test
    public void demoSettingsInTestAdMode() throws Exception {
        // Started and stopped inside the test, because this class has no setup or teardown
        // methods.
        RemoteConfigServer server = RemoteConfigServer.start(RemoteConfigServer.DEFAULT_SETTINGS);
        InitialConfiguration[] result = new InitialConfiguration[1];
        MediationManager manager = CAS.buildManager().withTestAdMode(true).withManagerId("com.test.demo")
                .withConsentFlow(new ConsentFlow(false))
                .withCompletionListener(config -> result[0] = config)
                .initialize(RuntimeEnvironment.getApplication());
        ManagerInitTest.waitFor(result);
        server.stop();

        assertSame(manager, result[0].getManager());
        assertNull(result[0].getError());
        assertEquals("US", result[0].getCountryCode());
        assertTrue(manager.isDemoAdMode());
        MediationManagerImpl impl = (MediationManagerImpl) manager;
        assertTrue(impl.isInitialized());
        // Unlike ManagerInitTest, where the same settings give two Interstitial networks.
        assertTrue(impl.getData(AdType.Interstitial, false, null).isEmpty());
        assertEquals("CAS.AI Test Ad", manager.getLastPageAdContent().getHeadline());
    }
}
