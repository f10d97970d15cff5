package com.testflightapp.lib;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the TestFlight SDK, which no registry serves: it logs the session start,
 * the checkpoints and the messages under the tag "TestFlight".
 */
public class TestFlight {

	static final String TAG = "TestFlight";

	/**
	 * Ignores applicationToken, which TestFlight needs to start a session.
	 */
	public static void takeOff(Application application, String applicationToken) {
		Log.i(TAG, "takeOff " + application.getPackageName());
	}

	public static void passCheckpoint(String checkpointName) {
		Log.i(TAG, "checkpoint " + checkpointName);
	}

	public static void log(String message) {
		Log.i(TAG, message);
	}
}
