/*
 * Picks the screen to open after launch and finishes the calling activity. authorize checks demo
 * mode first, then whether the account is authorized, then the "show_wizard" flag in user
 * preferences. When that flag is false, it asks the server for the profile through checkProfile,
 * whose callback ends in showWizard or openMain. Each open method starts the next activity before
 * calling finish, so the new screen replaces the caller instead of stacking on it.
 */
package com.talrovik.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.talrovik.R;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.WelcomeActivity;
import com.talrovik.activity.WizardActivity;
import com.talrovik.activity.stub.DemoFindMatchActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.fragment.ProfileFragment;
import com.sydaro.activity.InstActivity;
import com.sydaro.app.MobbApp;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthHelper {

    /**
     * In demo mode no screen is started here: the caller only returns RESULT_AUTH_SUCCESS to
     * whichever activity started it for a result.
     */
    public static void authorize(final InstActivity activity, final boolean isFromHome, boolean isDemo) {
        if (isDemo) {
            activity.setResult(WizardActivity.RESULT_AUTH_SUCCESS);
            activity.finish();
        } else if (TalrovikApp.getAccount().isAuthorized()) {
            SharedPreferences preferences = activity.getSharedPreferences(MobbApp.USER_PREF_NAME, Context.MODE_PRIVATE);
            // A missing flag reads as false, so without a stored flag the profile is checked on
            // the server.
            boolean wasWizardShowen = preferences.getBoolean("show_wizard", false);
            if (wasWizardShowen) {
                // Only a positive Instagram user id leads to main; zero or a negative id opens the
                // demo match screen.
                if (TalrovikApp.getAccount().getInstagramUserId() > 0) {
                    openMain(activity, isFromHome);
                } else {
                    openDemo(activity);
                }
            } else {
                checkProfile(activity, TalrovikApp.getAccount().getUserId(), isFromHome);
            }
        } else {
            openWelcome(activity);
        }
    }

    private static void openDemo(InstActivity activity) {
        Intent intent = new Intent(activity, DemoFindMatchActivity.class);
        intent.putExtra("mode", ProfileFragment.MODE.DEMO);
        activity.startActivity(intent);
        activity.finish();
    }

    private static void openWelcome(final InstActivity activity) {
        activity.startActivity(new Intent(activity, WelcomeActivity.class));
        activity.finish();
    }

    public static void showWizard(final InstActivity activity, String name, String avatar) {
        Intent intent = new Intent(activity, WizardActivity.class);
        intent.putExtra("isWizard", true);
        intent.putExtra("instagramName", name);
        intent.putExtra("avatar", avatar);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        activity.finish();

    }

    public static void openMain(final InstActivity activity, boolean isFromHome) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        // Coming from home, the default transition is kept; otherwise the new screen slides in
        // from the right.
        if (!isFromHome) {
            activity.overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);
        }
        activity.finish();
    }

    public static void checkProfile(final InstActivity activity, Long userId, final boolean isFromHome) {
        activity.showProgressDialog();
        // The user id is spliced into the path, e.g. id 42 gives "v3/users/42/"; no query
        // parameters are sent.
        Request.getResource("v3/users/<user_id>/".replace("<user_id>", userId + ""), new HashMap<String, Object>(), new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                activity.hideProgressDialog();
                JSONObject jsonObject = response.getJsonResult();
                // With no JSON body nothing further happens: the progress dialog is already hidden
                // and the caller stays on screen.
                if (jsonObject != null) {
                    try {
                        JSONObject profile = jsonObject.getJSONObject("user");
                        if (profile != null) {
                            // An age of "0" routes to the wizard with name and avatar prefilled,
                            // and any other age opens main; getString throws when "age" is absent,
                            // which lands in the catch below.
                            if(profile.getString("age").equals("0")) {
                                showWizard(activity, profile.optString("name"), profile.optString("avatar"));
                            } else {
                                openMain(activity, isFromHome);
                            }
                        }
                    } catch (JSONException ex) {
                        TalrovikApp.showSomeError();
                        Log.e(TalrovikApp.getAppName(), ex.getMessage());
                    }
                }
            }

            @Override
            public void onError(MobbError error) {
                activity.hideProgressDialog();
                TalrovikApp.showSomeError();
                Log.e(TalrovikApp.getAppName(), error.getMessage());
            }
        });
    }
}
