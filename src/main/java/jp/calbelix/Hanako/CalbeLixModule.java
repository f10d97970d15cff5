/*
 * Wraps one entry of a media's "modules" JSON array and reads its fields on demand; the opt-based
 * getters return "" or false when a key is missing.
 */
package jp.calbelix.Hanako;

import org.json.JSONException;
import org.json.JSONObject;

/**
calbelix.moduleのクラスです。
*/
public class CalbeLixModule {

	/**
	 * Values of the "type" field that MediaInfoManager compares with getType() to choose how a
	 * tapped module is opened.
	 */
	public static final String JSON_VALUE_ARTICLE  = "article";
	public static final String JSON_VALUE_BOOK     = "book";
	public static final String JSON_VALUE_BOOKSHELF = "bookshelf";
	public static final String JSON_VALUE_PREMIUM  = "premium";

	private static final String JSON_KEY_ICON     = "icon";
	private static final String JSON_KEY_TITLE    = "title";
	private static final String JSON_KEY_TYPE     = "type";
	private static final String JSON_KEY_URL      = "url";
	private static final String JSON_KEY_PREMIUM  = "premium";
	private static final String JSON_KEY_NAVIGATION_BAR_COLOR = "navigationBarColor";
	
	private JSONObject mModule;
	
	public CalbeLixModule(JSONObject module) {
		mModule = module;
	}
	
	/**
	 * getString throws when "icon" is missing or null, so the stack trace is logged and null is
	 * returned. The hyphenated name is mapped to an underscore form because Android resource names
	 * cannot contain hyphens.
	 */
	public String getIconResourceName() {
		String icon = null;
		try {
			icon = mModule.getString(JSON_KEY_ICON);
			if (icon.equals("picture-frame")) {
				icon = "picture_frame";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return icon;
	}
	
	public String getTitle() {
		return mModule.optString(JSON_KEY_TITLE);
	}
	
	public String getType() {
		return mModule.optString(JSON_KEY_TYPE);
	}
	
	public String getUrl() {
		return mModule.optString(JSON_KEY_URL);
	}
	
	public boolean isPremium() {
		return mModule.optBoolean(JSON_KEY_PREMIUM);
	}
}
