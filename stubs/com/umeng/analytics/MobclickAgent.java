package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/** Stand-in for the analytics SDK, which is not rebuilt here: it logs what it is told. */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onError(Context context) {
		Log.i(TAG, "onError");
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume");
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause");
	}

	/**
	 * Only logs here, unlike Umeng, which records the event.
	 */
	public static void onEvent(Context context, String eventId, String label) {
		Log.i(TAG, "onEvent " + eventId + ";" + label);
	}
}
