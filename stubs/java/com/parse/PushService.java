package com.parse;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the Parse SDK's PushService, which no registry serves with subscribe().
 * It keeps the subscribed channels and the activity that each one opens; no push arrives.
 */
public class PushService {

	private static final Map<String, Class<?>> sSubscriptions = new TreeMap<String, Class<?>>();

	/**
	 * Only records the channel; Parse also registers it with its server.
	 */
	public static synchronized void subscribe(Context context, String channel, Class<?> cls) {
		sSubscriptions.put(channel, cls);
		Log.i("Parse", "subscribe \"" + channel + "\" -> " + cls.getName());
	}

	public static synchronized Set<String> getSubscriptions(Context context) {
		return sSubscriptions.keySet();
	}
}
