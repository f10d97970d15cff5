/*
 * Application subclass that, when the process starts, keeps the application context and package
 * name in static fields for global access, runs MCConstant setup, initializes Parse with keys read
 * from string resources, and subscribes push notifications on two channels that open
 * IndexActivity.
 */
package jp.calbelix.Hanako;

import android.app.Application;
import android.content.Context;

import com.parse.Parse;
import com.parse.PushService;

public class CalbeLixApplication extends Application {

	/**
	 * Set in onCreate; both getters return null before it runs.
	 */
	static private Context context;
	static private String package_name;
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		package_name = context.getPackageName(); 

		//init
		MCConstant.init(context);
		
		// Parse の 初期化
		String parse_application_id = getResources().getString(R.string.parse_application_id);
		String parse_client_key     = getResources().getString(R.string.parse_client_key);

		// Parse must be initialized before the PushService subscriptions below.
		Parse.initialize(this, parse_application_id, parse_client_key);

		PushService.subscribe(this, "", IndexActivity.class);
		
		
		PushService.subscribe(this, "debug", IndexActivity.class);
	}
	
	static public Context getAppContext() {
		return CalbeLixApplication.context;
	}

	static public String getAppPackageName() {
		return CalbeLixApplication.package_name;
	}
}
