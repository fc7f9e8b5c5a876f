/*
 * Wraps org.json lookups so a missing key, wrong type or null object prints a stack trace and
 * returns a fallback instead of throwing. It also fetches JSON on a background thread and passes
 * the parsed object to a callback, sharing one static thread field across calls.
 */
package com.ralsania.glimmer.framework.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	/**
	 * Holds the most recently started load so the next loadJson call can interrupt it.
	 */
	private static Thread loadThread;

	public static String getString(JSONObject obj, String name) {
		try {
			return obj.getString(name);
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static JSONObject getJSONObject(JSONObject obj, String name) {
		try {
			return obj.getJSONObject(name);
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads the given address on a background thread and hands the parsed JSON to the callback.
	 * A load that is still running is interrupted first.
	 */
	public static void loadJson(final String url, final JsonCallback callback) {
		// With a null argument, no thread starts and any running load is left alone.
		if (url == null || callback == null) {
			return;
		}

		if (loadThread != null && loadThread.isAlive()) {
			loadThread.interrupt();
		}

		loadThread = new Thread("htmlThread") {

			public void run() {
				try {
					JSONObject obj = new JSONObject(NetworkLoader.loadHTML(url));

					// The callback runs on the background thread, not the caller's thread.
					callback.onLoaded(obj);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		loadThread.start();
	}

	public static int getInt(JSONObject obj, String name) {
		try {
			return obj.getInt(name);
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		// A stored value of -1 cannot be told apart from a failed lookup.
		return -1;
	}

	public interface JsonCallback {

		public void onLoaded(JSONObject result);
	}

}
