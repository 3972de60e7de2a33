// Stand-in for Google Play services' GCM client (com.google.android.gms.gcm.GoogleCloudMessaging), which can't be
// had here. register() hands out a registration id made from the app's package, the sender ids and the install
// time, so it stays the same for one install. Messages reach the app as GCM delivers them: a broadcast with
// string extras to MyPushReceiver, which needs nothing from this class.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        String packageName = context.getPackageName();
        long installTime;
        try {
            installTime = context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return packageName + ":" + TextUtils.join(",", senderIds) + ":" + Long.toHexString(installTime);
    }

    public void unregister() throws IOException {
        // Nothing is held for the registration here, so there is nothing to give back.
    }
}
