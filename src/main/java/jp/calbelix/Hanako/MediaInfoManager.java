/*
 * Keeps, per media name, the media's JSON description and its parsed module list, and answers
 * questions about the currently selected media. Data enters through initMediaInfos or
 * initMediaInfo, which save the JSON to default SharedPreferences before parsing it, or through
 * loadMediaInfos or loadMediaInfo, which parse the saved copy again. Both paths go through
 * setModule, so the two tables stay keyed by the same names. setCurrentMedia must name a loaded
 * media before the getters are used: several throw NullPointerException otherwise, while the
 * cache, auth and login getters catch it and return false or "". handleModule turns a tapped
 * module into an activity launch.
 */
package jp.calbelix.Hanako;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.calbelix.billing.PurchasedDataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfoManager {
	static final String TAG = "MediaManager";
	
	private static final String JSON_KEY_INDEXES = "indexes";
	private static final String JSON_KEY_URL = "url";
	private static final String JSON_KEY_BOOK_HOME_URL = "topHtmlUrl";
	private static final String JSON_KEY_HTML_HOME_URL = "html_home_url";
	private static final String JSON_KEY_MODULES = "modules";
	private static final String JSON_KEY_STREAM = "stream";
	private static final String JSON_KEY_NAME = "name";
	private static final String JSON_KEY_IN_APP_PURCHASE_ITEM_PRODUCT_IDS = "inAppPurchaseItemProductIds";
	private static final String JSON_KEY_HTML_CACHE_ENABLED = "media_cache_enabled";
	private static final String JSON_KEY_AUTH_AS_SUBSCRIBED = "authAsSubscribed";
	private static final String JSON_KEY_AUTH_VERIFY_URL = "authVerifyUrl";
	private static final String JSON_KEY_LOGIN_URL = "loginUrl";

	/**
	 * Keyed by each media's "name" field; a later entry with the same name replaces the earlier
	 * one.
	 */
	private Hashtable<String, JSONObject> mMediaInfos = new Hashtable<String, JSONObject>();
	private Hashtable<String, ArrayList<CalbeLixModule>> mMediaModules = new Hashtable<String, ArrayList<CalbeLixModule>>();

	/**
	 * Null until setCurrentMedia is called, and Hashtable.get(null) throws NullPointerException,
	 * so the lookups below depend on it being set.
	 */
	private String mCurrentMedia;
	
	public String getCurrentMedia() {
		return mCurrentMedia;
	}
	
	public void setCurrentMedia(String medianame) {
		mCurrentMedia = medianame;
	}
	
	private static MediaInfoManager mThis = null;
	
	private MediaInfoManager() {
		
	}
	
	public static MediaInfoManager getInstance() {
		if (mThis == null) {
			mThis = new MediaInfoManager();
		}
		return mThis;
	}
	
	/**
	 * If "modules" is missing, or an entry is not an object, parsing stops there, but the list
	 * built so far (possibly empty) is still stored, so every parsed media name gets a non-null
	 * list.
	 */
	private void setModule(String medianame, JSONObject mediainfo) {
		ArrayList<CalbeLixModule> moduleArray = new ArrayList<CalbeLixModule>();

		CalbeLixModule module;
		JSONArray modules;
		try {
			modules = mediainfo.getJSONArray(JSON_KEY_MODULES);
			for (int i = 0; i < modules.length(); i++) {
				module = new CalbeLixModule(modules.getJSONObject(i));
				moduleArray.add(module);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mMediaModules.put(medianame, moduleArray);
	}
	
	public void initMediaInfos(Context context, JSONArray array) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Saved as text under "jsonarray" for loadMediaInfos; commit writes synchronously, so the
		// copy is on disk before parsing starts.
		editor.putString("jsonarray", array.toString());
		editor.commit();
		
		setMediaInfos(array);
	}

	public boolean loadMediaInfos(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The empty default means nothing was saved; a saved string that fails to parse also
		// returns false.
		String str = sharedPreferences.getString("jsonarray", "");
		if (!str.equals("")) {
			try {
				JSONArray jarray = new JSONArray(str);
				// Returns true even when some entries were skipped inside setMediaInfos.
				setMediaInfos(jarray);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	private void setMediaInfos(JSONArray array) {
		// Each element is handled on its own, so one without a name is logged and skipped without
		// stopping the rest; for example, [{name:a}, {}, {name:b}] loads a and b.
		for (int i = 0; i < array.length(); i++) {
			try {
				String medianame = array.getJSONObject(i).getString(JSON_KEY_NAME);
				JSONObject bookInfo = array.getJSONObject(i);
				mMediaInfos.put(medianame, bookInfo);
				setModule(medianame, bookInfo);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void initMediaInfo(Context context, JSONObject object) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Uses its own key, "jsonobject", so the single-object store and the array store never
		// overwrite each other.
		editor.putString("jsonobject", object.toString());
		editor.commit();
		
		setMediaInfo(object);
	}
	
	public boolean loadMediaInfo(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String str = sharedPreferences.getString("jsonobject", "");
		if (!str.equals("")) {
			try {
				JSONObject obj = new JSONObject(str);
				setMediaInfo(obj);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	private void setMediaInfo(JSONObject object) {
		try {
			String medianame = object.getString(JSON_KEY_NAME);
			mMediaInfos.put(medianame, object);
			setModule(medianame, object);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public List<CalbeLixModule> getModules() {
		// Returns null when the current media was never loaded.
		return mMediaModules.get(mCurrentMedia);
	}
	
	public JSONObject getPurchaseItems() {
		// Returns null when the key is absent or is not an object.
		return mMediaInfos.get(mCurrentMedia).optJSONObject(JSON_KEY_IN_APP_PURCHASE_ITEM_PRODUCT_IDS);
	}
	
	public String getStreamUrlByIndex(int index) {
		String ret = "";
		
		try {
			// A missing key or an out-of-range index ends in JSONException and leaves ""; for
			// example, index 3 on a two-entry "stream" array returns "".
			ret = mMediaInfos.get(mCurrentMedia).getJSONArray(JSON_KEY_STREAM).getJSONObject(index).getString(JSON_KEY_URL);
		} catch (JSONException e) {
		}
		
		return ret;
	}
	
	public String getIndexUrlByIndex(int index) {
		String ret = "";
		
		try {
			ret = mMediaInfos.get(mCurrentMedia).getJSONArray(JSON_KEY_INDEXES).getJSONObject(index).getString(JSON_KEY_URL);
		} catch (JSONException e) {
		}
		
		return ret;
	}
	
	public String getMediaTopUrl() {
		// Firstly we check HTML media;
		String ret = mMediaInfos.get(mCurrentMedia).optString(JSON_KEY_HTML_HOME_URL);
		if (ret.equals("")) {
			// Secondly we check book media;
			ret = mMediaInfos.get(mCurrentMedia).optString(JSON_KEY_BOOK_HOME_URL);
		}
		// Still "" when neither home URL key is present.
		return ret;
	}

	/*
	 *  アイテムのハンドラ
	 */
	public boolean handleModule(Context context, int itemId) {

		boolean handled = true;
		
		List<CalbeLixModule> modules = getInstance().getModules();
		
		// itemId is a position in the module list; a value outside it throws
		// IndexOutOfBoundsException.
		CalbeLixModule module = modules.get(itemId);

		if (module != null) {
			String type = module.getType();
			String url = module.getUrl();
			boolean premium = module.isPremium();

			// A module without a type is not handled.
			if (type.equals(null) || type.equals("")) {
				return false;
			}
			
			// Any type other than article or book that has the premium flag set is gated here. For
			// example, a type "video" module with premium true opens the purchase info page for a
			// non-subscriber and its own URL for a subscriber.
			if (type.equals(CalbeLixModule.JSON_VALUE_ARTICLE) == false) {
				if (type.equals(CalbeLixModule.JSON_VALUE_BOOK) == false) {
					if (premium) {
						if (PurchasedDataManager.getInstance(context).isSubscribed() == false) {
							startIndexActivityWithUrl(context, getPurchaseInfoPage());
						} else {
							startIndexActivityWithUrl(context, url);
						}
						return handled;
					}
				}
			}

			// A premium-type module reaches this point only when its premium flag is false; with
			// the flag set, the branch above has already handled it.
			if (type.equals(CalbeLixModule.JSON_VALUE_PREMIUM)) {
				startIndexActivityWithUrl(context, url);
				return handled;
			}
			
			// The bookshelf screen is opened without any URL.
			if (type.equals(CalbeLixModule.JSON_VALUE_BOOKSHELF)) {
				context.startActivity(new Intent(context, BookshelfActivity.class));
			} else {
				// Any other type opens its URL only when it is non-empty; an empty URL falls
				// through to false.
				if (url.equals("") == false) {
					startIndexActivityWithUrl(context, url);
					return handled;
				}
			}
		}
		
		return false;
	}

	/**
	 * The URL is passed as the EXTRA_KEY_URL extra for IndexActivity to load.
	 */
	void startIndexActivityWithUrl(Context context, String url) {
		Intent intent = new Intent(context, IndexActivity.class);
		intent.putExtra(IndexActivity.EXTRA_KEY_URL, url);
		
		context.startActivity(intent);
	}
	
	public String getPurchaseInfoPage() {
		String ret = "";
		
		// Scans every module of the current media and returns "" when none has type premium.
		List<CalbeLixModule> modules = mMediaModules.get(mCurrentMedia);
		for (CalbeLixModule module : modules) {
			// If several premium modules exist, the last one wins
			if (module.getType().equals(CalbeLixModule.JSON_VALUE_PREMIUM)) {
				ret = module.getUrl();
			}
		}
		
		return ret;
	}

	/**
	 * @return true if this MediaTop is Bookshelf, otherwise false
	 */
	public boolean isBookshelfMediaTop() {
		
		// If current media has no module, return false.
		if (mMediaModules.get(mCurrentMedia).isEmpty()) {
			return false;
		}
		
		// Only the first module decides
		if (mMediaModules.get(mCurrentMedia).get(0).getType().equals(CalbeLixModule.JSON_VALUE_BOOKSHELF)) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isHtmlCacheEnabled() {
		boolean result = false;
		try {
			// Both an unset current media and one that was never loaded end in
			// NullPointerException here, which is caught so the default false remains.
			result = mMediaInfos.get(mCurrentMedia).optBoolean(JSON_KEY_HTML_CACHE_ENABLED);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public boolean usesAuthAsSubscribed() {
		boolean result = false;
		try {
			// Same lookup as the cache flag: missing media or key gives false.
			result = mMediaInfos.get(mCurrentMedia).optBoolean(JSON_KEY_AUTH_AS_SUBSCRIBED);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String getAuthVerifyUrl() {
		String value = "";
		try {
			// Returns "" when the media or the key is missing.
			value = mMediaInfos.get(mCurrentMedia).optString(JSON_KEY_AUTH_VERIFY_URL);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public String getLoginUrl() {
		String value = "";
		try {
			// Returns "" when the media or the key is missing.
			value = mMediaInfos.get(mCurrentMedia).optString(JSON_KEY_LOGIN_URL);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return value;
	}

}
