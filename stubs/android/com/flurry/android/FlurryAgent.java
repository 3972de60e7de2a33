// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which can't be had here.
// It accepts the calls the app makes and reports nothing anywhere.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void setAge(int age) {
    }

    public static void setGender(byte gender) {
    }

    public static void logEvent(String event) {
    }

    public static void logEvent(String event, boolean timed) {
    }

    public static void logEvent(String event, Map<String, String> params) {
    }

    public static void logEvent(String event, Map<String, String> params, boolean timed) {
    }

    public static void endTimedEvent(String event) {
    }
}
