/*
 * Sends error-level log lines tagged with the app name and the caller's label.
 */
package com.sydaro.util;

import android.util.Log;

import com.sydaro.app.MobbApp;

public class MyLog {

	public static void e(Object obj, String msg) {
		String tag = MobbApp.getAppName() + "/";
		if (obj != null) {
			if (obj instanceof String) {
				tag += ((String) obj);
			} else {
				tag += (obj.getClass().getSimpleName().toString());
			}
		}

		// Null messages print as the text null.
		Log.e(tag, msg == null ? "null" : msg);
	}
}
