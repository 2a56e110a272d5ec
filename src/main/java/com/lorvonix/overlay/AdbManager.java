package com.lorvonix.overlay;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds one ADB connection from the app to the device's own adbd over TCP. Network work runs on
 * the cached pool, and fast commands on one writer thread in the order given, so that callers
 * never block on it.
 */
public class AdbManager {
    private static final String TAG = "AdbManager";
    private static AdbManager instance = null;

    private final Context context;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ExecutorService shellWriter = Executors.newSingleThreadExecutor();

    private AdbConnection connection;
    private AdbStream shellInteractiveStream;

    private boolean connected = false;
    private boolean connecting = false;

    public interface ConnectionCallback {
        void onConnected();
        void onDisconnected(String reason);
    }

    public interface LineCallback {
        void onLine(String line);
    }

    private AdbManager(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context so the singleton holds no Activity. The context passed on
     * later calls is ignored.
     */
    public static synchronized AdbManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdbManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect(ConnectionCallback callback) {
        // A call made while connected or mid-connect returns without invoking the callback.
        if (connected || connecting) return;
        connecting = true;

        executor.execute(() -> {
            Socket socket = null;
            try {
                Log.d(TAG, "Generating/Loading ADB crypto keys...");
                AdbCrypto crypto;
                // Base64 encoder backed by android.util.Base64
                AdbBase64 base64 = new AdbBase64() {
                    @Override
                    public String encodeToString(byte[] data) {
                        return Base64.encodeToString(data, Base64.NO_WRAP);
                    }
                };

                File privKeyFile = new File(context.getFilesDir(), "adb_priv.key");
                File pubKeyFile = new File(context.getFilesDir(), "adb_pub.key");

                // The pair is reused only when both files exist. Keeping the same public key lets
                // an earlier device authorization still apply. If either file is missing, a new
                // pair replaces both.
                if (privKeyFile.exists() && pubKeyFile.exists()) {
                    crypto = AdbCrypto.loadAdbKeyPair(base64, privKeyFile, pubKeyFile);
                } else {
                    crypto = AdbCrypto.generateAdbKeyPair(base64);
                    crypto.saveAdbKeyPair(privKeyFile, pubKeyFile);
                }

                Log.d(TAG, "Opening socket to localhost:5555...");
                socket = new Socket("127.0.0.1", 5555);
                // Turns off Nagle so that short shell writes go out at once.
                socket.setTcpNoDelay(true);

                connection = AdbConnection.create(socket, crypto);
                Log.d(TAG, "Starting ADB handshake...");
                connection.connect();

                // The flags are set before the shell opens. If opening it throws, the catch clears
                // them and reports a disconnection.
                connected = true;
                connecting = false;
                Log.d(TAG, "ADB connected successfully!");

                // Open interactive shell immediately
                shellInteractiveStream = connection.open("shell:");

                if (callback != null) {
                    callback.onConnected();
                }
            } catch (Exception e) {
                Log.e(TAG, "Connection failed: " + e.getMessage(), e);
                connected = false;
                connecting = false;
                // The socket is closed here only on failure. After a successful handshake the
                // connection owns it.
                if (socket != null) {
                    try { socket.close(); } catch (Exception ex) { /* ignore */ }
                }
                if (callback != null) {
                    callback.onDisconnected(e.getMessage());
                }
            }
        });
    }

    /**
     * The flags clear on a pool thread, so isConnected can still return true briefly after this
     * call.
     */
    public void disconnect() {
        executor.execute(() -> {
            connected = false;
            connecting = false;
            try {
                if (shellInteractiveStream != null) {
                    shellInteractiveStream.close();
                    shellInteractiveStream = null;
                }
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error disconnecting: " + e.getMessage());
            }
        });
    }

    /**
     * Each command is newline-terminated and its output is never read. When not connected the call
     * silently does nothing.
     */
    public void executeFast(String cmd) {
        if (!connected || shellInteractiveStream == null) return;
        shellWriter.execute(() -> {
            try {
                shellInteractiveStream.write((cmd + "\n").getBytes());
            } catch (Exception e) {
                Log.e(TAG, "Failed to write fast command: " + e.getMessage());
                // On failure, tear down the connection
                disconnect();
            }
        });
    }

    /**
     * Each call opens its own stream. The callback runs on a pool thread and never on the caller's
     * thread.
     */
    public void startEventReader(String command, LineCallback callback) {
        if (!connected) return;
        executor.execute(() -> {
            AdbStream stream = null;
            try {
                stream = connection.open(command);
                StringBuilder sb = new StringBuilder();
                // The loop ends on disconnect (checked only between reads), on a null or empty
                // chunk, or on an exception. The stream is closed in every case.
                while (connected) {
                    byte[] chunk = stream.read();
                    if (chunk == null || chunk.length == 0) {
                        break;
                    }
                    sb.append(new String(chunk));
                    int newlineIndex;
                    // A partial trailing line waits for the next chunk. For example, chunks
                    // "ab\ncd" and "e\n" yield "ab" and then "cde". trim strips the "\r" of
                    // "\r\n", and blank lines are dropped.
                    while ((newlineIndex = sb.indexOf("\n")) != -1) {
                        String line = sb.substring(0, newlineIndex).trim();
                        sb.delete(0, newlineIndex + 1);
                        if (!line.isEmpty()) {
                            callback.onLine(line);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Event reader stream crashed: " + e.getMessage());
            } finally {
                if (stream != null) {
                    try { stream.close(); } catch (Exception e) { /* ignore */ }
                }
            }
        });
    }
}
