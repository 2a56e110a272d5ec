package com.lorvonix.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void typedKeyIsRefusedByTheLicenceServerAndAdbIsNotConnected() throws Exception {
        Process server = StandIn.start("LicenceServer", URI.create(System.getProperty("keyauth.url")).getPort());
        try {
            assertEquals("Unknown licence key 'ABCD-1234'", StartApp.tapLogin(StartApp.launch(), "ABCD-1234"));
            assertFalse(AdbManager.getInstance(RuntimeEnvironment.getApplication()).isConnected());
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void unreachableLicenceServerFailsTheCheck() throws Exception {
        assertEquals("Failed to initialize KeyAuth connection", StartApp.tapLogin(StartApp.launch(), "ABCD-1234"));
    }
}
