/*
 * Holds millisecond durations and turns a past timestamp into an amount and a unit for "time ago"
 * labels.
 */
package com.talrovik.util;

import android.util.Pair;

public class TimeUtils {
	public static final int DAY = 86400000;
	public static final int HOUR = 3600000;

	public static final int WEEK = 604800000;

	// 30 days and 12 months overflow int; getAgo uses the long values below
	public static final int MONTH = 30 * DAY;

	public static final int YEAR = 12 * MONTH;

	public static long SECOND = 1000;
	public static long MINUTE = 60000;

	private static final long MONTH_MILLIS = 30L * DAY;
	private static final long YEAR_MILLIS = 12L * MONTH_MILLIS;

	// nowMillis is in milliseconds, seconds is a time in seconds
	// 1000: arg1 =1, arg2 = "s"

	public static Pair<Integer, String> getAgo(long nowMillis, Long seconds) {
		seconds = (seconds == null) ? 0 : seconds;
		// A null time counts as 0, so all of nowMillis counts as elapsed, and a time later than
		// now gives a negative value that lands in "Just now".
		long agoMillis = nowMillis - seconds * 1000;

		// Integer division truncates each count; nowMillis 1,000,000 with seconds 900 gives
		// 100,000 ms, at least a minute but under an hour, so the result is (1, "m").
		if (agoMillis / SECOND < 1) {
			// The amount is null here, so callers must not unbox it.
			return new Pair<Integer, String>(null, "Just now");

		} else if (agoMillis / MINUTE < 1) {
			return new Pair<Integer, String>(Math.round(agoMillis / SECOND), "s");

		} else if (agoMillis / HOUR < 1) {
			return new Pair<Integer, String>(Math.round(agoMillis / MINUTE), "m");

		} else if (agoMillis / DAY < 1) {
			return new Pair<Integer, String>(Math.round(agoMillis / HOUR), "h");

		} else if (agoMillis / WEEK < 1) {
			return new Pair<Integer, String>(Math.round(agoMillis / DAY), "d");

		} else if (agoMillis / MONTH_MILLIS < 1) {
			// Ages from 7 days up to 29 days are shown in weeks; 20 days gives (2, "w").
			return new Pair<Integer, String>(Math.round(agoMillis / WEEK), "w");
		} else if (agoMillis / YEAR_MILLIS < 1) {
			return new Pair<Integer, String>(Math.round(agoMillis / MONTH_MILLIS), "mo");

		} else {
			return new Pair<Integer, String>(Math.round(agoMillis / YEAR_MILLIS), "y");
		}
	}
}
