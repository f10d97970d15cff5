package com.parse;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Parse SDK's Parse class (push notifications), which no registry serves
 * with the API that the app calls. It logs the application id that it is given.
 */
public class Parse {

	/**
	 * Ignores clientKey, which the Parse SDK keeps.
	 */
	public static void initialize(Context context, String applicationId, String clientKey) {
		Log.i("Parse", "initialize " + applicationId);
	}
}
