/*
 * Holds app-wide configuration as static fields that init copies from string resources. init must
 * run before the other methods, because getDeviceType and usesNativeNavigation read mContext and
 * mDeviceAttributes. A boolean setting is true only when its resource is exactly "true", and
 * viewer mode forces an empty app type.
 */
package jp.calbelix.Hanako;

import android.content.Context;

public class MCConstant {

	static final String DEVICE_TYPE_PHONE = "android";
	static final String DEVICE_TYPE_PHONE_NATIVENAV = "android_nativenav";
	static final String DEVICE_TYPE_TABLET = "androidtablet";
	static final String DEVICE_TYPE_TABLET_NATIVENAV = "androidtablet_nativenav";
	static final String DEVICE_TYPE_SUFFIX_NATIVENAV = "nativenav";

	private static final String APP_TYPE_MEDIA = "media";
	
	static String mAppVer;
	static boolean mIsViewerMode;
	static String mAppType;
	static String mHost;
	static boolean mSupportPremium;
	static String mHtmlHomeUrl;
	static String mRootMedia;
	static boolean mSupportsPhone;
	static boolean mSupportsTablet;
	static String mTabletOrientation;	
	static String[] mDeviceAttributes;
	
	/**
	 * Kept from init for the Utility.isTablet check in getDeviceType.
	 */
	static Context mContext;
	

	static void init(Context context){
		mContext = context;

		mHost = context.getResources().getString(R.string.cms_host);
		mRootMedia = context.getResources().getString(R.string.media_name);
		mIsViewerMode = context.getResources().getString(R.string.viewer).equals("true");
		mAppType = mIsViewerMode ? "" : context.getResources().getString(R.string.app_type);
		mAppVer = context.getResources().getString(R.string.app_ver);
		mSupportPremium = context.getResources().getString(R.string.premium).equals("true");
		mHtmlHomeUrl = context.getResources().getString(R.string.html_home_url);
		mSupportsPhone = context.getResources().getString(R.string.device_android).equals("true");
		mSupportsTablet = context.getResources().getString(R.string.device_androidtablet).equals("true");
		mTabletOrientation = context.getResources().getString(R.string.tablet_orientation);
		// Split on commas without trimming, so an entry " nativenav" with a leading space would
		// not match the nativenav suffix.
		mDeviceAttributes = context.getResources().getString(R.string.device_attributes).split(",");
	}
	
	static boolean isAppMediaType() {
		
		// mAppType が「media」のときはtrueを返す。それ以外のときはfalseを返す
		return (mAppType.equals(APP_TYPE_MEDIA));
	}
	
	static String getDeviceType() {
		// APIリクエストパラメータとして、端末（デバイス）種別をサーバに送るための値を作成する
		
		String prefix;
		
		// The prefix is tablet only when the device is a tablet and tablet support is on.
		// "_nativenav" is added when the attributes list it. Example: a tablet with support and
		// attributes "foo,nativenav" gives androidtablet_nativenav, and a tablet without support
		// gives android.
		if (Utility.isTablet(mContext) && mSupportsTablet) {
			prefix = MCConstant.DEVICE_TYPE_TABLET;
		} else {
			prefix = MCConstant.DEVICE_TYPE_PHONE;
		}
		
		for (String device : mDeviceAttributes) {
			if (MCConstant.DEVICE_TYPE_SUFFIX_NATIVENAV.equals(device)) {
				prefix = prefix + "_" + MCConstant.DEVICE_TYPE_SUFFIX_NATIVENAV;
				break;
			}
		}
		
		return prefix;
	}
	
	static boolean usesNativeNavigation() {
		// Native navigationが有効かどうかを判定
		
		boolean result = false;
		
		for (String device : mDeviceAttributes) {
			if (MCConstant.DEVICE_TYPE_SUFFIX_NATIVENAV.equals(device)) {
				result = true;
				break;
			}
		}

		return result;
	}
}
