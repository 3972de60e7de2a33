/*
 * Runs the web-based login in a WebView and, once the server has set its cookies, turns them into
 * the stored session values and user profile. The intent extras isDemo and isReloginFromDemo
 * choose the login URL and whether a finish-all broadcast is sent before authorizing. They also
 * decide whether backing out returns to the welcome screen. The overridden hooks supply the login
 * URL, error handling, success handling and the navigation target. The layout and instagramView
 * are set before super.onCreate runs.
 */
package com.talrovik.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.User;
import com.talrovik.mobbconnect.DateUrlConstants;
import com.talrovik.util.AuthHelper;
import com.talrovik.util.OurAnalyticsUtils;
import com.sydaro.activity.AuthInstActivity;
import com.sydaro.app.MobbApp;
import com.sydaro.connect.Request;
import com.sydaro.connect.Response;
import com.sydaro.connect.UrlConstants;
import com.sydaro.util.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends AuthInstActivity {

    private boolean isDemo;
    private boolean isReloginFromDemo;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.auth_activity);
        instagramView=(WebView) findViewById(R.id.web);
        super.onCreate(savedInstanceState);
        // Both flags default to false, which gives the ordinary non-demo login.
        isDemo = getIntent().getBooleanExtra("isDemo", false);
        isReloginFromDemo = getIntent().getBooleanExtra("isReloginFromDemo", false);
        startAuthorisation();
        initNavBar();
    }

    private void initNavBar() {
        ((TextView)findViewById(R.id.title)).setText("Login");
    }

    @Override
    protected void authorize() {
        // On a relogin from demo mode, the broadcast named for finishing all activities is sent
        // before authorizing.
        if(isReloginFromDemo) {
            sendBroadcast(new Intent("com.sydaro.FINISH_ALL_ACTIVITIES_ACTION"));
        }
        AuthHelper.authorize(AuthActivity.this,false,isDemo);
    }


    @Override
    protected String getLoginUrl() {
        // In demo mode the current account's token string is appended directly after the login
        // URL, ahead of the device id; otherwise only the device id is added.
        return isDemo ? UrlConstants.login + MobbApp.getAccount().getTokenString() + "&device_id=" + OurAnalyticsUtils.getDeviceId(AuthActivity.this)
                : UrlConstants.login + "&device_id=" + OurAnalyticsUtils.getDeviceId(AuthActivity.this);

    }

    @Override
    protected void customErrorHandling(String error) {
        // Only an error containing "already in use" leads to a relogin and closes this screen;
        // other errors get no handling here.
        if(error.contains("already in use")){
            TalrovikApp.relogin();
            finish();
        }
    }

    @Override
    protected void onLoginSuccess() {
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        // Syncing first makes the cookies written by the WebView readable through CookieManager.
        cookieSyncManager.sync();
        CookieManager cookieManager = CookieManager.getInstance();
        // The lookup URL is the API host with its /api/ suffix removed and http turned into https,
        // so an http host ending in /api/ becomes the same host over https.
        String cookieURL = DateUrlConstants.host.replace("/api/","").replace("http", "https");
        String cookies = cookieManager.getCookie(cookieURL);
        if (cookies == null) {
            MobbApp.showToast(getString(R.string.no_cookie_found));
        } else {
            String sessionCookie = "";
            String instagramAccessToken="";
            Long userId=null;
            Integer instagramId=null;
            User profile=null;
            String token="";
            // Each ';'-separated entry is matched by the first name it contains, in this order;
            // access_token must be tested before token because it also contains token.
            String[] info = cookies.split(";");
            for (String s : info) {
                if (s.contains("session_id")) {
                    // The limit of 2 keeps any '=' that appears inside the value.
                    sessionCookie = s.split("=", 2)[1].trim();
                } else if(s.contains("access_token")){
                    instagramAccessToken=s.split("=", 2)[1].trim();
                } else if(s.contains("token")) {
                    token=s.split("=", 2)[1].trim();
                }else if(s.contains("user_id")) {
                    userId = Long.valueOf(s.split("=")[1].trim());
                }else if(s.contains("user_data")) {
                    // The user_data value is URL-decoded JSON; a parse error is logged and leaves
                    // profile null.
                    String userDataStr=s.split("=")[1].trim();
                    try {
                        profile=(User) Response.deserializeObject(User.class,new JSONObject(Uri.decode(userDataStr)));
                    } catch (JSONException e) {
                        MyLog.e(AuthActivity.this,e.getMessage());
                    }
                }else if(s.contains("instagram_id")){
                    instagramId=Integer.valueOf(s.split("=")[1].trim());
                }
            }
            // All values read from the cookies are saved in one commit before the profile is bound
            // and the account reloads.
            sharedPreferences.edit().putString("access_token", instagramAccessToken).putString("session_id",sessionCookie)
                    .putInt("instagram_id",instagramId).putLong("userId", userId).putString("token",token).commit();
            // Uri.decode does not turn '+' into spaces, so the name and city are corrected here.
            profile.setFullName(profile.getFullName().replace("+"," "));
            profile.setCityName(profile.getCityName().replace("+", " "));
            TalrovikApp.getAccount().bindProfile(profile);
            // Request's own cookies are cleared before the account reloads with the new session.
            Request.clearCookie();

            TalrovikApp.getAccount().reload();
        }
    }

    @Override
    protected void navigateToWelcome() {
        startActivity(new Intent(AuthActivity.this, WelcomeActivity.class));
    }


    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history while it has any and no load error occurred.
        // Otherwise the screen closes, going to the welcome screen first only for a normal,
        // non-demo login.
        if(!isReceivedError && instagramView.canGoBack()) {
            instagramView.goBack();
        }else{
            if(!isDemo && !isReloginFromDemo){
                navigateToWelcome();
            }
            finish();
        }
    }

}
