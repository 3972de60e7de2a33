/*
 * Keeps this device's GCM registration id in the user shared preferences and in step with the
 * server. checkGCM reads the cached id, treating it as missing when the app versionCode has
 * changed or the stored expiry has passed, and then registers in the background. Registration
 * stores the id with the version and expiry, then posts it with the IMEI to addDevice.
 * unregisterInBackground clears the stored id, posts to deleteDevice and then relogs in. The
 * static gcm and regid fields are shared by all these paths.
 */
package com.talrovik.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talrovik.app.TalrovikApp;
import com.talrovik.mobbconnect.DateUrlConstants;
import com.sydaro.activity.InstActivity;
import com.sydaro.app.MobbApp;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;

public class MyPushRegister {
	
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	/**
	 * 1000 * 3600 * 24 * 7 = 604,800,000 ms, which is seven days and stays within int range, so
	 * the product does not overflow.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
	
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private static GoogleCloudMessaging gcm;
	
	private static String regid;

	private static final String TAG = TalrovikApp.getAppName() + "/" +  MyPushRegister.class.toString();

    /**
     * gcm is assigned only after background registration has started; the task creates its own
     * instance if gcm is still null.
     */
    public static void checkGCM(Context context) {
        regid = getRegistrationId(context);

        if (regid.length() == 0) {
            registerInBackground(context);
        }
        gcm = GoogleCloudMessaging.getInstance(context);
    }
	
	private static String getRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				MobbApp.USER_PREF_NAME, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.length() == 0) {
            Log.v(TAG, "Registration not found.");
            return "";
        }

        // Integer.MIN_VALUE as the default means a missing stored version never equals a real
        // versionCode. For example, stored 12 with 13 installed returns "", which leads to a fresh
        // registration.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
            Log.v(TAG, "App version changed or registration expired.");
            return "";
        }

        return registrationId;
	}
	
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	private static boolean isRegistrationExpired(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				MobbApp.USER_PREF_NAME, Context.MODE_PRIVATE);
		// checks if the information is not stale
		long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
		// A missing expiry defaults to -1, which any current time exceeds, so the registration
		// counts as expired.
		return System.currentTimeMillis() > expirationTime;
	}
	

	/**
	 * GoogleCloudMessaging.register blocks on the network, so it runs in an AsyncTask.
	 * onPostExecute discards the result message, and an IOException leaves both prefs and server
	 * unchanged.
	 */
	private static void registerInBackground(final Context context) {
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object[] params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration id=" + regid;
					
					// The id is written to prefs before the server call, and sendRegIdToServer
					// reads the static regid, so regid must be set first.
					setRegistrationId(context, regid);
					sendRegIdToServer(context);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(Object msg) {
			}
		}.execute(null, null, null);
	}

	/**
	 * Shows the progress dialog on the calling thread. It is hidden by the deleteDevice callbacks,
	 * or in the catch when unregistering fails.
	 */
	public static void unregisterInBackground(final InstActivity context) {
        context.showProgressDialog("Logging out...");
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object[] params) {
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					gcm.unregister();

                    Log.v(TAG, "Device unregistered, registration was id=" + regid);
					// getRegistrationId reports an empty id as not found, so the next checkGCM
					// registers anew. regid still holds the old id, which is what
					// removeRegIdFromServer sends.
					setRegistrationId(context, "");
					removeRegIdFromServer(context);

				} catch (IOException ex) {
                    TalrovikApp.showSomeError();
                    context.hideProgressDialog();
                    Log.e(TAG, "Error while unregistering:" + ex.getMessage());
                }
				return null;
			}

			@Override
			protected void onPostExecute(Object msg) {

			}
		}.execute(null, null, null);
		
	}

	private static void setRegistrationId(Context context, String registrationId) {

		SharedPreferences prefs = context.getSharedPreferences(
				MobbApp.USER_PREF_NAME, Context.MODE_PRIVATE);

		int appVersion = getAppVersion(context);
        Log.v(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, registrationId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// The expiry is the current time plus seven days, and commit writes synchronously before
		// returning.
		long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        Log.v(TAG, "Setting registration expiry time to " + new Timestamp(expirationTime));
		editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
		editor.commit();
	}
	
	/**
	 * Posts the id and TalrovikApp's IMEI to addDevice; both callbacks only log.
	 */
	private static void sendRegIdToServer(Context context) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("id", regid);
		requestParams.put("imei", TalrovikApp.getImei());

		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
                Log.d(this.getClass().getName(), "Reg id sucessfully sent to server");
			}

			@Override
			public void onError(MobbError error) {
                Log.e(this.getClass().getName(), error.getMessage());
			}
			
		};
		
		Request.postResource(DateUrlConstants.addDevice, requestParams, callback);
	}

	private static void removeRegIdFromServer(final InstActivity context) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("id", regid);
		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Here the IMEI is read directly from TelephonyManager.
		String uid = tManager.getDeviceId();
		requestParams.put("imei", uid);


		// Both callbacks call relogin and hide the progress dialog, so logout proceeds even when
		// the server call fails; the error path also shows the generic error.
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
                MobbApp.relogin();
                context.hideProgressDialog();
                Log.d(this.getClass().getName(), "Reg id sucessfully removed from server");
			}

			@Override
			public void onError(MobbError error) {
                MobbApp.relogin();
                context.hideProgressDialog();
                TalrovikApp.showSomeError();
                Log.e(this.getClass().getName(), error.getMessage());
			}

		};

		Request.postResource(DateUrlConstants.deleteDevice, requestParams, callback);
	}
}
