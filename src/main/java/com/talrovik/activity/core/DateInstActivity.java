/*
 * Common base for the app's screens, built on InstActivity. Every setContentView call also runs
 * the subclass's initNavBar. The nav bar, title and back and down buttons are looked up once and
 * then cached. onResume starts the Flurry session, app analytics and Facebook app activation;
 * onStop ends the analytics and Flurry sessions. onCreate reports app opens from a push, and
 * onActivityResult picks the closing animation from the chat request code.
 */
package com.talrovik.activity.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.talrovik.R;
import com.talrovik.activity.AuthActivity;
import com.talrovik.activity.WizardActivity;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.view.AnalyticsScreen;
import com.sydaro.activity.InstActivity;

public abstract class DateInstActivity extends InstActivity implements AnalyticsScreen {
    /**
     * Request codes for chat screens; onActivityResult chooses the exit animation from them.
     */
    public static final int CHAT_DEFAULT = 777;
    public static final int CHAT_SUPPORT = 666;


    private View navbar;
    private TextView title;

    private ImageButton back;
    private ImageButton down;

    @Override
    public void navigateTo(Class<? extends Activity> activity, Bundle options) {
        clearLoadingQueues();
        Intent intent = new Intent(this, activity);
        intent.putExtras(options);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    protected abstract void initNavBar();

    @Override
    public void setContentView(int layoutResID) {
        // initNavBar runs after inflation so it can find the nav views. Nav bar helpers work only
        // after this call.
        super.setContentView(layoutResID);
        initNavBar();
    }

    @Override
    protected void onResume() {
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        AnalyticsUtils.start(this);
        try {
            // An IllegalStateException from Facebook is logged and ignored so that resuming
            // continues.
            AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
        }catch (IllegalStateException e){
            Log.d(TAG,"Facebook Setting Exception again!");
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // super.onStop runs first; the sessions are ended afterwards.
        super.onStop();

        AnalyticsUtils.stop(this);
        FlurryAgent.onEndSession(this);
    }

    /**
     * Empty implementations of the AnalyticsScreen hooks.
     */
    @Override
    public void trackOnStart() {
    }

    @Override
    public void trackOnStop() {

    }

    public View getNavbar() {
        // Looked up on first use and cached. The layout must contain R.id.navbar.
        if (navbar == null) {
            navbar = findViewById(R.id.navbar);
        }
        return navbar;
    }

    public void hideNavbar() {
        getNavbar().setVisibility(View.GONE);
    }

    public void showNavbar() {
        getNavbar().setVisibility(View.VISIBLE);
    }

    /**
     * The view is cached, but the listener is reattached on each call. Tapping it runs
     * onBackPressed, so subclass overrides and their animations apply.
     */
    public void setUpBackButton() {
        if (back == null) {
            back = ((ImageButton) findViewById(R.id.back));
        }
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The down button also just runs onBackPressed.
     */
    protected void setUpDownButton() {
        if (down == null) {
            down = ((ImageButton) findViewById(R.id.down));
        }
        down.setVisibility(View.VISIBLE);
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void setNavBarTitle(String text) {
        if (title == null) {
            title = (TextView) findViewById(R.id.title);
        }
        title.setText(text);
    }

    protected void setUpJoinsUsButton() {
        // Not cached; it is looked up again on each call.
        TextView joinUs = (TextView) findViewById(R.id.joinUsButton);
        joinUs.setVisibility(View.VISIBLE);
        joinUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WizardActivity.openDemoWizard(DateInstActivity.this);
            }
        });
    }

    protected void setUpLoginButton() {
        TextView login = (TextView) findViewById(R.id.loginButton);
        login.setVisibility(View.VISIBLE);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DateInstActivity.this, AuthActivity.class);
                // Marks the auth screen's intent with the isReloginFromDemo extra.
                intent.putExtra("isReloginFromDemo", true);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default 0 means the screen was not opened from a push; any non-zero type is
        // reported.
        int pushOpenType = getIntent().getIntExtra("fromPush",0);
        if(pushOpenType!=0){
            AnalyticsUtils.openAppFromPush(pushOpenType);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each code is checked on its own. Other request codes leave the animation unchanged.
        if (requestCode == CHAT_SUPPORT) {
            overridePendingTransition(R.anim.stay, R.anim.disappear_to_bottom);
        }
        if (requestCode == CHAT_DEFAULT) {
            overridePendingTransition(R.anim.stay, R.anim.disappear_to_right);
        }
    }
}
