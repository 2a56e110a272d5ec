package com.lorvonix.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdbManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AdbManager adb;
    private Process adbd;

    @Before
    public void startAdbd() throws Exception {
        // Each test has a new app with its own files dir, as a new process has on a device, so the
        // singleton that an earlier test's app made starts anew.
        Field instance = AdbManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        adb = AdbManager.getInstance(app);
        adbd = StandIn.start("Adbd", 5555);
    }

    @After
    public void disconnectAndStop() throws Exception {
        adb.disconnect();
        await(() -> !adb.isConnected());
        adbd.destroy();
        adbd.waitFor();
    }

    @Test
    public void connectSavesTheKeyPairAndReusesIt() throws Exception {
        assertEquals("connected", connect());
        byte[] publicKey = Files.readAllBytes(new File(app.getFilesDir(), "adb_pub.key").toPath());
        assertTrue(new File(app.getFilesDir(), "adb_priv.key").exists());
        adb.disconnect();
        await(() -> !adb.isConnected());
        assertEquals("connected", connect());
        assertArrayEquals(publicKey, Files.readAllBytes(new File(app.getFilesDir(), "adb_pub.key").toPath()));
    }

    @Test
    public void executeFastRunsQuickCommandsInTheShellInOrder() throws Exception {
        File out = new File(app.getFilesDir(), "fast.txt");
        StringBuilder expected = new StringBuilder();
        assertEquals("connected", connect());
        for (int i = 0; i < 20; i++) {
            adb.executeFast("echo " + i + " >> " + out);
            expected.append(i).append('\n');
        }
        await(() -> out.length() == expected.length());
        assertEquals(expected.toString(), new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void startEventReaderHandsOnWholeLinesInOrder() throws Exception {
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        assertEquals("connected", connect());
        adb.startEventReader("shell:printf 'one\\ntw'; sleep 0.3; printf 'o\\r\\n\\n\\nthree\\n'", lines::add);
        await(() -> lines.size() == 3);
        assertEquals(Arrays.asList("one", "two", "three"), lines);
    }

    @Test
    public void connectWithNothingListeningReportsTheReason() throws Exception {
        adbd.destroy();
        adbd.waitFor();
        assertTrue(connect().contains("Connection refused"));
        assertFalse(adb.isConnected());
    }

    private String connect() throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        adb.connect(new AdbManager.ConnectionCallback() {
            @Override
            public void onConnected() {
                result.complete("connected");
            }

            @Override
            public void onDisconnected(String reason) {
                result.complete("disconnected: " + reason);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
