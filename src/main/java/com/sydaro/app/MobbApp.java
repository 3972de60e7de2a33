/*
 * Application subclass that works as a static hub. Static fields hold the shared context, a token
 * flag, a relogin handler and the account, and static helpers read them for preferences, toasts
 * and the telephony device ID. setContext must run before any helper that uses the context,
 * because none of them check it for null. The toast helpers build an AsyncTask with an empty
 * background step, so the toast is made in onPostExecute on the main thread and callers on any
 * thread can use them.
 */
package com.sydaro.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import com.sydaro.dto.Account;
import com.sydaro.util.VMRuntimeHack;
import com.dorvotia.instagram.R;

public class MobbApp extends Application {

    protected static String appName;
    /**
     * Set through setContext. When it holds an Activity, isAppOpened reports true.
     */
    protected static Context context;
    protected static boolean useToken;
    /**
     * Optional handler. relogin() does nothing while this is null.
     */
    protected static Relogin relogin;
    protected static Account account;
    /**
     * Name of the preferences file that getDisplayWidth and setDisplayWidth open; it must be
     * assigned before either of them runs.
     */
    public static String USER_PREF_NAME;
    public static String APP_PREF_NAME;
    public static final String FINISH_ALL_ACTIVITIES_ACTION = "com.sydaro.FINISH_ALL_ACTIVITIES_ACTION";


    public static int getDisplayWidth() {
        // Returns 0 when no width has been stored yet.
        SharedPreferences preferences = context.getSharedPreferences(APP_PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(PreferencesConstants.SCREEN_WIDTH, 0);
    }

    public static void setDisplayWidth(int width) {
        SharedPreferences preferences = context.getSharedPreferences(APP_PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so a getDisplayWidth call right after it sees the new
        // value.
        preferences.edit().putInt(PreferencesConstants.SCREEN_WIDTH, width).commit();
    }

    //JSON
    public static boolean JSON_MULTI_THREAD_ENABLED = false;
    public static int CORE_POOL_SIZE = 10;
    public static int MAXIMUM_POOL_SIZE = 128;
    public static long KEEP_ALIVE_TIME = 1000;


    public static void setContext(Context context) {
        MobbApp.context = context;
    }

    public static void setUseToken(boolean useToken) {
        MobbApp.useToken = useToken;
    }

    /**
     * Returns the flag given to setUseToken, which is false until it is set.
     */
    public static boolean isUseTokenString() {
        return useToken;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppName() {
        return appName;
    }


    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means there is no active network and counts as offline; a network that is
        // still connecting counts as online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


    public static void relogin() {
        if (relogin != null) {
            relogin.relogin();
        }
    }

    public static Account getAccount() {
        return account;
    }

    public static void showInstagramConnectionError() {
        Toast toast = Toast.makeText(context, R.string.not_connect_instagram, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public boolean isAppInstalled(String uri) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            // The argument is used as a package name. A NameNotFoundException from this lookup
            // means the package is not installed.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean isAppOpened() {
        // True only when the last context passed to setContext is an Activity.
        return context instanceof Activity;
    }

    public static String getImei() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    public static void showToast(String text) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    public static void showSomeError() {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Shows the some_error string centred, using the same empty-AsyncTask route as
                // showToast.
                Toast toast = Toast.makeText(context, R.string.some_error, 3000);
                toast.setGravity(Gravity.CENTER, Gravity.CENTER, Gravity.CENTER);
                toast.show();
            }
        }.execute();
    }

    /**
     * Shared instance. The image loaders pass each decoded bitmap's byte size, row bytes times
     * height, to its trackFree.
     */
    public static final VMRuntimeHack runtime = new VMRuntimeHack();
}
