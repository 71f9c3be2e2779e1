// Stand-in for the Flurry analytics SDK's com.flurry.android.FlurryAgent (not served by any registry):
// only the members the app calls; each call is written to the Android log instead of being reported.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * The apiKey is ignored here, whereas the real agent starts an analytics session for that key.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        Log.i(TAG, "logEvent " + event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, "logEvent " + event + " " + params);
    }

    public static void logEvent(String event, Map<String, String> params, boolean timed) {
        Log.i(TAG, "logEvent " + event + " " + params + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String event) {
        Log.i(TAG, "endTimedEvent " + event);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.i(TAG, "onError " + errorId + " " + errorClass + ": " + message);
    }

    public static void setGender(byte gender) {
        Log.i(TAG, "setGender " + gender);
    }

    public static void setAge(int age) {
        Log.i(TAG, "setAge " + age);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }
}
