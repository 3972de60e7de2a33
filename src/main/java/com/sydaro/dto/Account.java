/*
 * Holds the signed-in user's credentials as read from the app's private user preferences file.
 * reload copies the token, user ids and session id from preferences into fields. The getters,
 * isAuthorized and getTokenString read only those fields, so reload must run after the preferences
 * change before they reflect it.
 */
package com.sydaro.dto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sydaro.app.MobbApp;
import com.sydaro.app.PreferencesConstants;

public class Account {
    protected SharedPreferences sharedPreferences;
    private String token;
    private Long userId;
    private String instagramAccessToken;
    private int instagramUserId;
    private String sessionId;

    public Account() {
        sharedPreferences = MobbApp.getContext().getSharedPreferences(MobbApp.USER_PREF_NAME, Context.MODE_PRIVATE);
    }

    public void reload() {
        token = sharedPreferences.getString(PreferencesConstants.PRIVATE_TOKEN, null);
        userId = sharedPreferences.getLong(PreferencesConstants.USER_ID, -1);
        instagramAccessToken = sharedPreferences.getString(PreferencesConstants.INSTAGRAM_TOKEN, null);
        instagramUserId = sharedPreferences.getInt(PreferencesConstants.INSTAGRAM_USER_ID, 0);
        sessionId = sharedPreferences.getString(PreferencesConstants.SESSION_ID, null);
    }

    public boolean isAuthorized() {
        return token != null;
    }

    public Long getUserId() {
        return userId;
    }

    public int getInstagramUserId() {
        return instagramUserId;
    }

    public String getInstagramAccessToken() {
        return instagramAccessToken;
    }

    public String getTokenString() {
        // String.valueOf turns a missing value into the text "null" before encoding, giving
        // ?session_id=null&token=null when nothing is stored.
        return "?session_id=" + Uri.encode(String.valueOf(sessionId)) + "&token=" + Uri.encode(String.valueOf(token));
    }
}
