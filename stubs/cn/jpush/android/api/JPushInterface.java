// Stand-in for the JPush push service client: it only keeps what the app tells it.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	private static boolean initialised;
	private static boolean debugMode;
	private static int silenceStartHour;
	private static int silenceStartMinute;
	private static int silenceEndHour;
	private static int silenceEndMinute;

	/**
	 * Only sets a flag here; JPush's init starts its push service.
	 */
	public static void init(Context context) {
		initialised = true;
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void onResume(Context context) {
	}

	public static void setSilenceTime(Context context, int startHour, int startMinute,
			int endHour, int endMinute) {
		silenceStartHour = startHour;
		silenceStartMinute = startMinute;
		silenceEndHour = endHour;
		silenceEndMinute = endMinute;
	}
}
