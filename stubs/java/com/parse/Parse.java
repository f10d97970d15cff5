package com.parse;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Parse SDK's Parse class (push notifications), which no registry serves
 * with the API that the app calls. It keeps the keys that it is given and logs them.
 */
public class Parse {

	static String sApplicationId;

	public static void initialize(Context context, String applicationId, String clientKey) {
		sApplicationId = applicationId;
		Log.i("Parse", "initialize " + applicationId);
	}
}
