// Stand-in for the Facebook SDK 3.x app events logger (com.facebook.AppEventsLogger), which can't be had here.
// It accepts the call the app makes and reports nothing anywhere.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context, String applicationId) {
    }
}
