/*
 * Wraps a Google Analytics tracker that exists only when the analytics_account_id string resource
 * is non-empty: init creates it and starts a session, stop closes and clears it, and trackView and
 * sendEvent report through it. Every reporting call checks the tracker for null first, so before
 * init, after stop, or with no account ID, calls do nothing.
 */
package jp.calbelix.Hanako;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.Tracker;

public class GoogleAnalyticsHelper {
	
	static final String TAG = "Analytics";
	/**
	 * Passed as the event value both here and in IndexActivity.showSubscription.
	 */
	static final long OPT_VALUE = -1;
	
	private com.google.analytics.tracking.android.GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	
	void init(Context context) {
		
		String analyticsAccountId = context.getResources().getString(R.string.analytics_account_id);
		if ( !analyticsAccountId.equals("") ) {			
	    	mGaInstance = com.google.analytics.tracking.android.GoogleAnalytics.getInstance(context);
	    	mGaTracker = mGaInstance.getTracker(analyticsAccountId);
	    	mGaTracker.setStartSession(true);
			Log.d(TAG, "Starting Google Analytics Tracker.");
		} else {				
			Log.d(TAG, "Analytics Account ID is not defined. Google Analytics Tracker is not running.");
		}
	}
	
	void stop() {
		if (mGaTracker != null) {
			mGaTracker.close();
			mGaTracker = null;
		}		
	}
	
	void trackView(String url) {
		if (mGaTracker != null) {
			mGaTracker.sendView(url);
		}
	}
	
	void sendEvent(String action, String eventLabel) {
		if (mGaTracker != null) {
			// The event category is the current media name from MediaInfoManager, so events are
			// grouped by media.
			String label = MediaInfoManager.getInstance().getCurrentMedia();
			mGaTracker.sendEvent(label, action, eventLabel, OPT_VALUE);        					
		}
	}
}
