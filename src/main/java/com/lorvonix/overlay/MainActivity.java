package com.lorvonix.overlay;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for a licence key and checks it with KeyAuth, the device's ANDROID_ID as hwid. Only a key
 * that passes goes on to the ADB connection. Callbacks arrive off the main thread, so the status
 * line is set on the UI thread.
 */
public class MainActivity extends Activity {
    private final KeyAuth keyAuth = new KeyAuth();
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EditText keyInput = findViewById(R.id.key_input);
        status = findViewById(R.id.status);

        findViewById(R.id.login_button).setOnClickListener(v -> {
            String hwid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            keyAuth.license(keyInput.getText().toString(), hwid, new KeyAuth.AuthCallback() {
                @Override
                public void onSuccess(String message) {
                    showStatus(message);
                    AdbManager.getInstance(MainActivity.this).connect(new AdbManager.ConnectionCallback() {
                        @Override
                        public void onConnected() {
                            showStatus(getString(R.string.adb_connected));
                        }

                        @Override
                        public void onDisconnected(String reason) {
                            showStatus(getString(R.string.adb_disconnected, reason));
                        }
                    });
                }

                @Override
                public void onFailure(String error) {
                    showStatus(error);
                }
            });
        });
    }

    private void showStatus(String text) {
        runOnUiThread(() -> status.setText(text));
    }
}
