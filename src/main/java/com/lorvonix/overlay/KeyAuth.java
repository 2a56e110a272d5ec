package com.lorvonix.overlay;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client for a form-encoded licensing HTTP API. init obtains a session id that license requests
 * then carry.
 */
public class KeyAuth {
    private static final String TAG = "KeyAuth";

    // KeyAuth Application Configurations
    public static final String APP_NAME    = "YOUR_APP_NAME";
    public static final String OWNER_ID    = "YOUR_OWNER_ID";
    public static final String SECRET      = "YOUR_APP_SECRET";
    public static final String VERSION     = "1.0";
    private static final String API_URL     = System.getProperty("keyauth.url", "https://keyauth.win/api/1.2/");

    private String sessionId = null;

    public interface AuthCallback {
        void onSuccess(String message);
        void onFailure(String error);
    }

    /**
     * Initializes the KeyAuth session with the cloud server.
     */
    public boolean init() {
        // Blocks for up to 6 s to connect plus 6 s to read, so call it off the main thread.
        try {
            String postData = "type=" + URLEncoder.encode("init", "UTF-8") +
                    "&name=" + URLEncoder.encode(APP_NAME, "UTF-8") +
                    "&ownerid=" + URLEncoder.encode(OWNER_ID, "UTF-8") +
                    "&secret=" + URLEncoder.encode(SECRET, "UTF-8") +
                    "&version=" + URLEncoder.encode(VERSION, "UTF-8");

            String response = makeRequest(postData);
            if (response == null) return false;

            // Check success status
            String status = parseJsonKey(response, "success");
            // parseJsonKey returns the bare literal, so an unquoted true gives "true".
            if ("true".equalsIgnoreCase(status)) {
                sessionId = parseJsonKey(response, "sessionid");
                Log.d(TAG, "KeyAuth Session Initialized");
                return true;
            } else {
                String message = parseJsonKey(response, "message");
                Log.e(TAG, "KeyAuth Initialization Failed: " + message + " | Raw Response: " + response);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Initialization exception", e);
            return false;
        }
    }

    /**
     * Validates license key asynchronously.
     */
    public void license(String key, String hwid, AuthCallback callback) {
        // Runs on a new thread per call, and callbacks arrive on that thread. If onSuccess throws,
        // the catch also calls onFailure.
        new Thread(() -> {
            try {
                // If session is missing, try re-initializing first
                if (sessionId == null) {
                    // init is retried only while no session id is held.
                    boolean ok = init();
                    if (!ok) {
                        callback.onFailure("Failed to initialize KeyAuth connection");
                        return;
                    }
                }

                // If init succeeded without a "sessionid" key, sessionId is null.
                // URLEncoder.encode then throws NullPointerException, which is reported as a
                // validation error.
                String postData = "type=" + URLEncoder.encode("license", "UTF-8") +
                        "&key=" + URLEncoder.encode(key, "UTF-8") +
                        "&hwid=" + URLEncoder.encode(hwid, "UTF-8") +
                        "&sessionid=" + URLEncoder.encode(sessionId, "UTF-8") +
                        "&name=" + URLEncoder.encode(APP_NAME, "UTF-8") +
                        "&ownerid=" + URLEncoder.encode(OWNER_ID, "UTF-8") +
                        "&secret=" + URLEncoder.encode(SECRET, "UTF-8") +
                        "&version=" + URLEncoder.encode(VERSION, "UTF-8");

                String response = makeRequest(postData);
                Log.d(TAG, "KeyAuth License Response: " + response);
                
                if (response == null) {
                    callback.onFailure("Server returned empty response");
                    return;
                }

                String success = parseJsonKey(response, "success");
                if ("true".equalsIgnoreCase(success)) {
                    callback.onSuccess("Key validated successfully");
                } else {
                    String message = parseJsonKey(response, "message");
                    callback.onFailure(message != null ? message : "Invalid license key");
                }
            } catch (Exception e) {
                callback.onFailure("Validation error: " + e.getMessage());
            }
        }).start();
    }

    private String makeRequest(String postData) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(API_URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(6000);
            urlConnection.setReadTimeout(6000);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("User-Agent", "KeyAuth-Android");

            try (OutputStream os = urlConnection.getOutputStream()) {
                os.write(postData.getBytes("UTF-8"));
            }

            int code = urlConnection.getResponseCode();
            // Only status 200 yields a body. Any other status returns null, which callers treat as
            // failure.
            if (code == 200) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = reader.readLine()) != null) {
                        response.append(responseLine);
                    }
                    return response.toString();
                }
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "HTTP Request Error", e);
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * This is a text search, not a JSON parser. It takes the first "key": anywhere, including
     * nested objects, and needs no space before the colon. Strings end at the next quote; other
     * values end at , } or ]. For example, {"success": true,"message":"ok"} gives "true" and "ok".
     */
    private static String parseJsonKey(String json, String key) {
        String searchKey = "\"" + key + "\":";
        int start = json.indexOf(searchKey);
        if (start == -1) return null;
        start += searchKey.length();

        // Skip whitespace
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) {
            start++;
        }

        if (start >= json.length()) return null;

        if (json.charAt(start) == '\"') {
            int end = json.indexOf('\"', start + 1);
            if (end != -1) {
                return json.substring(start + 1, end);
            }
        } else {
            int end = start;
            while (end < json.length() && json.charAt(end) != ',' && json.charAt(end) != '}' && json.charAt(end) != ']') {
                end++;
            }
            return json.substring(start, end).trim();
        }
        // An unterminated string value yields null.
        return null;
    }
}
