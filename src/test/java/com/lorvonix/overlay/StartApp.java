package com.lorvonix.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: mvn -q test -Dtest=StartApp -Dkey=KEY. It types
 * the key, taps the log-in button and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        String status = tapLogin(activity, System.getProperty("key", ""));
        System.out.println("Title:  " + activity.getTitle());
        System.out.println("Status: " + status);
    }

    /** Does what a device does before the app starts: the device has an ANDROID_ID. */
    static MainActivity launch() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5d1c0e8f2a7b3946");
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Types the key, taps the button and returns the status line once it changes. */
    static String tapLogin(MainActivity activity, String key) throws InterruptedException {
        TextView status = activity.findViewById(R.id.status);
        CharSequence before = status.getText();
        ((EditText) activity.findViewById(R.id.key_input)).setText(key);
        activity.findViewById(R.id.login_button).performClick();
        for (int i = 0; i < 300 && status.getText().equals(before); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status.getText().toString();
    }
}
