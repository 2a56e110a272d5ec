package com.lorvonix.overlay;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void typedKeyIsRefusedByTheLicenceServer() throws Exception {
        Process server = StandIn.start("LicenceServer", URI.create(System.getProperty("keyauth.url")).getPort());
        try {
            assertEquals("Unknown licence key 'ABCD-1234'", StartApp.tapLogin(StartApp.launch(), "ABCD-1234"));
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
