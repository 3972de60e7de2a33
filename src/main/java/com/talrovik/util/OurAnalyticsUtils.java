/*
 * Reports install, join-us and subscription events to the backend, keyed by a device identifier.
 * The identifier comes from the system ANDROID_ID when present, and otherwise from a random number
 * stored once in the app's shared preferences.
 */
package com.talrovik.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.talrovik.mobbconnect.DateUrlConstants;
import com.sydaro.app.MobbApp;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

public class OurAnalyticsUtils {

	public static void trackInstall(Context context) {
		final SharedPreferences pref = context.getSharedPreferences(MobbApp.APP_PREF_NAME, Context.MODE_PRIVATE);
		boolean install_tracked = pref.getBoolean("install_tracked", false);
		// The flag is set only in onSuccess, so a failed request leaves it false and the install
		// is sent again on a later call.
		if (!install_tracked) {
			HashMap<String, Object> params = new HashMap<>();
			params.put("device_id", getDeviceId(context));
			params.put("device", 1);

			Request.postResource("v4/event/install/", params, new RequestCallback() {

				@Override
				public void onSuccess(Response response) {
					pref.edit().putBoolean("install_tracked", true).commit();

				}

				@Override
				public void onError(MobbError error) {
				}

			});
		}
	}

	public static void onJoinUsPressed(Context context) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("device_id", getDeviceId(context));
		Request.postResource("v4/event/join_us/", params, null);

	}

	public static String getDeviceId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(androidId)) {
			// ANDROID_ID is read as hexadecimal and returned in decimal, so "ff" would become
			// "255".
			return new BigInteger(androidId, 16).toString();
		}
		return getRandomDeviceId(context);
	}

	public static String getRandomDeviceId(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(MobbApp.APP_PREF_NAME, Context.MODE_PRIVATE);
		String id = sharedPrefs.getString("device_id", null);
		if (id == null) {
			// 63 random bits give a non-negative value below 2^63, and storing it under
			// "device_id" keeps the same id on later calls.
			BigInteger r = new BigInteger(63, new SecureRandom());
			id = r.toString();
			sharedPrefs.edit().putString("device_id", id).commit();
		}
		return id;
	}

	public static void trackSubscription() {
		Request.postResource(DateUrlConstants.analyticsSubscribe, new HashMap<String, Object>(), null);

	}
}
