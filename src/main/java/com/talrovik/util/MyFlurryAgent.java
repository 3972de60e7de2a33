/*
 * Wraps FlurryAgent calls so that each event is also turned into a readable message and passed to
 * showDialog. Overloads cover plain, timed and parameterized events, and endTimedEvent closes a
 * timed event under the same name.
 */
package com.talrovik.util;

import android.app.AlertDialog;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.sydaro.app.MobbApp;

import java.util.Map;

public class MyFlurryAgent {

	public static void logEvent(String event, Map<String, String> params, boolean isTimed) {
		FlurryAgent.logEvent(event, params, isTimed);

		String message = event + "\nStart timed event \n";
		// params must not be null, since its entries are iterated after the Flurry call; each pair
		// adds a "key = value" line, so event "e" with {screen: home} gives "e\nStart timed event
		// \n\nscreen = home".
		for (Map.Entry<String, String> entry : params.entrySet()) {
			message += "\n" + entry.getKey() + " = " + entry.getValue();
		}
		showDialog(message);

	}

	public static void logEvent(String event, Map<String, String> params) {
		FlurryAgent.logEvent(event, params);

		String message = event + "\n";
		for (Map.Entry<String, String> entry : params.entrySet()) {
			message += "\n" + entry.getKey() + " = " + entry.getValue();
		}
		showDialog(message);

	}

	public static void logEvent(String event) {
		FlurryAgent.logEvent(event);
		showDialog(event);
	}

	public static void logEvent(String event, boolean isTimed) {
		FlurryAgent.logEvent(event, isTimed);
		showDialog("Start timed event \n" + event);
	}

	public static void endTimedEvent(String event) {
		showDialog("End timed event \n" + event);
		FlurryAgent.endTimedEvent(event);

	}

	private static void showDialog(String msg) {
	}

	private static void doShow(final String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MobbApp.getContext());
		builder.setTitle("Flurry");
		builder.setMessage(msg);
		try {
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			Log.e("HotYooToo Flurry", msg);
		}

	}
}
