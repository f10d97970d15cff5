/*
 * Thin wrapper over the TestFlight library: init starts it with a token from string resources, and
 * the other two methods pass checkpoints and log text on to it.
 */
package jp.calbelix.Hanako;

import android.app.Application;
import android.util.Log;

import com.testflightapp.lib.TestFlight;

/**
 * TestFlight同封版の場合は、TestFlight.jarをlibsへ組み込む。
 */
public class TestFlightHelper {
	static final String TAG = "CalbeLix";
	
	public static void init(Application application) {
		// Any failure, including a missing resource, only logs a warning, so the app starts
		// without TestFlight.
		try {
			final String testflight_token = 
					application.getApplicationContext().getResources().getString(R.string.parse_application_id);
			if (! testflight_token.equals("")) {
				TestFlight.takeOff(application, testflight_token);
			}
		} catch (Exception e) {
			Log.w(TAG, "No TestFlight support");
		}
	}
	
	public static void checkPoint(String name) {
		TestFlight.passCheckpoint(name);
	}

	public static void log(String text) {
		TestFlight.log(text);
	}
}
