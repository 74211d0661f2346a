// Stand-in for Flurry's FlurryAgent (analytics): each call is written to the log instead of being sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	/**
	 * The API key is ignored.
	 */
	public static void onStartSession(Context ctx, String apiKey) {
		Log.i(TAG, "onStartSession " + ctx.getClass().getSimpleName());
	}

	public static void onEndSession(Context ctx) {
		Log.i(TAG, "onEndSession " + ctx.getClass().getSimpleName());
	}

	public static void onPageView() {
		Log.i(TAG, "onPageView");
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "onEvent " + eventId);
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "logEvent " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "logEvent " + eventId + " " + parameters);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.i(TAG, "onError " + errorId + " " + errorClass + "\n" + message);
	}
}
