/*
 * Application entry point that sets up the shared base-app state when the process starts: the app
 * name, preference file names, token use, the account and a writable database handle. It then
 * starts the message resend service. The relogin hook wipes the user preferences and reloads the
 * account so it sees the empty state. It then clears request cookies, tells open activities to
 * finish and opens the welcome screen in a fresh task.
 */
package com.talrovik.app;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.talrovik.activity.WelcomeActivity;
import com.talrovik.database.DatabaseHandler;
import com.talrovik.dto.DateAccount;
import com.talrovik.service.MessageResendService;
import com.sydaro.app.MobbApp;
import com.sydaro.app.Relogin;
import com.sydaro.connect.Request;

public class TalrovikApp extends MobbApp {

    public static final int DOUBLE_TAP_DELAY = 300;

    public static final String SKU_MONTH_SUBSCRIPTION = "month_subscription";
    public static final String SKU_YEAR_SUBSCRIPTION = "year_subscription";
    public static final String GOOGLE_PLAY_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

    public static boolean isProVersion;
    public static boolean isSessionStarted;
    public static boolean isNMDialogShowen;

    private static SQLiteDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        setContext(this);
        appName = "Talrovik";
        USER_PREF_NAME = "talrovik_user";
        APP_PREF_NAME = "talrovik_app";
        setUseToken(true);
        account = new DateAccount();
        database = new DatabaseHandler(this).getWritableDatabase();
        relogin = new Relogin() {
            @Override
            public void relogin() {
                // commit finishes before reload runs, so reload reads the cleared values.
                getSharedPreferences(USER_PREF_NAME, MODE_PRIVATE).edit().clear().commit();
                account.reload();
                Request.clearCookie();
                sendBroadcast(new Intent(FINISH_ALL_ACTIVITIES_ACTION));
                Intent intent = new Intent(TalrovikApp.this, WelcomeActivity.class);
                // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK
                // removes any activities left in that task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        };
        startService(new Intent(this, MessageResendService.class));
    }

    public static DateAccount getAccount() {
        return (DateAccount) account;
    }

    public static SQLiteDatabase getDBConnection() {
        return database;
    }
}
