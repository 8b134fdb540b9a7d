/*
 * Calls are only logged; nothing reaches Flurry.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the Flurry Analytics class FlurryAgent; nothing is sent, calls are only logged.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "logEvent " + eventId);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession");
    }
}
