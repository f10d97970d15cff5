package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in for Google Analytics v2's Tracker, which no registry serves.
 * Each hit is written to the log under the tag "GAV2" instead of being sent.
 */
public class Tracker {

	static final String TAG = "GAV2";

	private final String mTrackingId;
	private boolean mStartSession;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setStartSession(boolean startSession) {
		mStartSession = startSession;
	}

	public void sendView(String appScreen) {
		hit("view " + appScreen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		hit("event " + category + " / " + action + " / " + label + " / " + value);
	}

	public void close() {
		Log.i(TAG, mTrackingId + " closed");
	}

	private void hit(String hit) {
		Log.i(TAG, mTrackingId + (mStartSession ? " new session " : " ") + hit);
		mStartSession = false;
	}
}
