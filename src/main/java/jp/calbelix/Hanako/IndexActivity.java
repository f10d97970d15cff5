/*
 * Hosts the app's single MainWebView. onCreate configures caching, JavaScript, DOM storage and a
 * JavaScript bridge, optionally starts Google Analytics and in-app billing, fixes the screen
 * orientation, and loads the URL passed in the launching intent. Pages call back into
 * WebViewBridge to set the current media and the premium flag, while the package-level hooks
 * onPageStarted and onPageFinished keep mCurrentUrl and analytics in step. The options menu is
 * rebuilt before every display from MediaInfoManager modules and the current URL.
 * CalbeLixPurchaseObserver receives billing callbacks, records ownership in PurchasedDataManager
 * and reveals premium content in the page.
 */
package jp.calbelix.Hanako;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.calbelix.billing.BillingService;
import jp.calbelix.billing.Consts;
import jp.calbelix.billing.PurchaseObserver;
import jp.calbelix.billing.PurchasedDataManager;
import jp.calbelix.billing.ResponseHandler;
import jp.calbelix.view.MainWebView;

import org.json.JSONObject;

public class IndexActivity extends Activity {

	private static final String TAG = "IndexActivity";
	/**
	 * Intent extra key holding the URL to load; it is read in both onCreate and onNewIntent.
	 */
	public static final String EXTRA_KEY_URL = "url";

	private static final String UPDATE_MODULE_JSON_KEY_MEDIANAME = "medianame";
	/**
	 * SharedPreferences flag set once a RestoreTransactions request succeeds; restoreDatabase
	 * skips restoring while it is true.
	 */
	private static final String PREF_KEY_DB_INITIALIZED = "db_initialized";
	private static final String JS_SHOW_PREMIUM = "javascript:show_premium()";
	/**
	 * The %s is filled with the clip menu title, giving a javascript: URL that calls the page's
	 * clipCurrentArticle with that text.
	 */
	private static final String JS_CLIP_ARTICLE_FORMAT = "javascript:clipCurrentArticle(\"%s\")";
	private static final String JS_SHARE_ARTICLE = "javascript:shareCurrentArticle()";

	/**
	 * Created together with the activity, so it is bound to the main thread's looper; it is handed
	 * to the purchase observer.
	 */
	private Handler mHandler = new Handler();
	
	private MainWebView mWebView;
	/**
	 * Extra HTTP headers sent with every loadUrl call here; it holds only Accept-Language, taken
	 * from the language string resource.
	 */
	private Map<String, String> mHeaders;

	private CalbeLixParams mParams;
	
	private PurchasedDataManager mPurchasedDataManager;

	/**
	 * mTopUrl is set only in onCreate from the launching intent, while mCurrentUrl is replaced by
	 * every new intent and every finished page.
	 */
	private String mTopUrl;
	private String mCurrentUrl;
	
	/**
	 * Set through setFullscreenMode and read by onKeyDown to change how the back key moves through
	 * history.
	 */
	private boolean mFullscreenMode = false;

	private BillingService mBillingService;

	// Tracker
	private com.google.analytics.tracking.android.GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private CalbeLixPurchaseObserver mCalbeLixPurchaseObserver;
	
	/**
	 * These IDs sit above the module indices 0..n-1 that onPrepareOptionsMenu uses as item IDs, so
	 * with fewer than 100 modules any other ID can be sent to MediaInfoManager.handleModule.
	 */
	private static final int ID_MENU_DEBUG_INFO	= 100;
	private static final int ID_MENU_LOGOUT		= 200;
	private static final int ID_MENU_REFRESH 	= 300;
	private static final int ID_MENU_CLIP 		= 400;	
	private static final int ID_MENU_SHARE 		= 500;
	private static final int ID_MENU_SUBMENU 	= 1000;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Both are shared instances; the purchase manager is closed in onDestroy when premium is
		// supported.
		mPurchasedDataManager = PurchasedDataManager.getInstance(this);
		mParams = CalbeLixParams.getInstance();

		// Google Analytics
		String analyticsAccountId = getResources().getString(R.string.analytics_account_id);
		// An empty account ID leaves mGaTracker null, and every later analytics call in this class
		// checks for null before using it.
		if ( !analyticsAccountId.equals("") ) {			
	    	mGaInstance = com.google.analytics.tracking.android.GoogleAnalytics.getInstance(this);
	    	mGaTracker = mGaInstance.getTracker(analyticsAccountId);
	    	mGaTracker.setStartSession(true);
			Log.d(TAG, "Starting Google Analytics Tracker.");
		} else {				
			Log.d(TAG, "Analytics Account ID is not defined. Google Analytics Tracker is not running.");
		}

		// Web View
		mWebView = (MainWebView) findViewById(R.id.web_view);
		// The view acts as its own touch listener.
		mWebView.setOnTouchListener(mWebView);

		mHeaders = new HashMap<String, String> ();
		mHeaders.put("Accept-Language", getResources().getString(R.string.language));

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setAppCacheEnabled(true);
		// 8 * 1024 * 1024 = 8388608 bytes, an 8 MB application cache stored in the app's cache
		// directory.
		webSettings.setAppCacheMaxSize(8*1024*1024);
		String path = getApplicationContext().getCacheDir().getAbsolutePath();
		webSettings.setAppCachePath(path);
		
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		// LOAD_CACHE_ELSE_NETWORK serves cached copies even when they are stale, so onResume and
		// the refresh item call clearCache(false) before pages are fetched again.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// Plugin state is set only above API level 7 (ECLAIR_MR1).
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}

		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		
		//web ストレージを有効にする
		webSettings.setDomStorageEnabled(true);

		//データベースの位置を指定
		webSettings.setDatabasePath("/data/data/" + mWebView.getContext().getPackageName() + "/databases/");
		
		mWebView.setWebViewClient(new MyWebViewClient(this));
		mWebView.setWebChromeClient(new FullscreenableChromeClient(this));
		mWebView.setVerticalScrollbarOverlay(true);

		// Native Plugin
		mWebView.addJavascriptInterface(new WebViewBridge(this), WebViewBridge.class.getSimpleName());

		// Billing objects are created only when premium is supported and mRootMedia differs from
		// the one fixed name checked below; otherwise mBillingService and
		// mCalbeLixPurchaseObserver stay null.
		if (MCConstant.mSupportPremium) {
			// IABの設定
			if ( !MCConstant.mRootMedia.equals("3ee5d44f497376cb173a656422a832b3") ) {
				mCalbeLixPurchaseObserver = new CalbeLixPurchaseObserver(this, mHandler);				
				mBillingService = new BillingService();
				mBillingService.setContext(this);
				
				// Check if billing is supported.
				ResponseHandler.register(mCalbeLixPurchaseObserver);
				// A false result for "subs" shows the subscriptions-not-supported alert straight
				// away; a true result shows nothing here.
				if (mBillingService.checkBillingSupported("subs")) {
					// Do Nothing
				} else {
					String title = getResources().getString(R.string.subscriptions_not_supported_title);
					String message = getResources().getString(R.string.subscriptions_not_supported_message);
					Utility.showAlert(this, title, message);
				}
			}
		}
		
		// 画面の向きを設定
		if("landscape".equals(MCConstant.mTabletOrientation) 
				&& (MCConstant.DEVICE_TYPE_TABLET.equals(MCConstant.getDeviceType()) || MCConstant.DEVICE_TYPE_TABLET_NATIVENAV.equals(MCConstant.getDeviceType()))) {
			// Landscape is forced only when the configured tablet orientation is "landscape" and
			// the device type is androidtablet or androidtablet_nativenav; phones and every other
			// case are locked to portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (MCConstant.mSupportPremium) {
			ResponseHandler.register(mCalbeLixPurchaseObserver);
			// Owned items are loaded on a background thread, so onCreate continues before
			// PurchasedDataManager has them.
			initializeOwnedItems();			
		}

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// パラメタからURLを取得
			String urlString = extras.getString(EXTRA_KEY_URL);
			// A missing extra becomes "", so mCurrentUrl is not null whenever extras exist;
			// mTopUrl is recorded only here.
			mCurrentUrl = nullToEmpty(urlString);
			mTopUrl = mCurrentUrl;
			mWebView.loadUrl(mCurrentUrl, mHeaders);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		

		if (MCConstant.mSupportPremium) {
			ResponseHandler.unregister(mCalbeLixPurchaseObserver);
			mPurchasedDataManager.close();
			mBillingService.unbind();
		}

		// Closing and nulling the tracker makes later page-finished or subscription events skip
		// analytics.
		if (mGaTracker != null) {
			mGaTracker.close();
			mGaTracker = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When this activity receives a new intent, mCurrentUrl is replaced and the page reloads,
		// but mTopUrl keeps the first launch URL.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String urlStr = extras.getString(EXTRA_KEY_URL);
			mCurrentUrl = nullToEmpty(urlStr);
			mWebView.loadUrl(mCurrentUrl, mHeaders);
		}
	}

	@Override
	public void onResume() {
		// Each resume drops the in-memory cache (false keeps the disk files) so that cached pages
		// are fetched again under LOAD_CACHE_ELSE_NETWORK.
		super.onResume();
		
		// Cache をクリア
		mWebView.clearCache(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private boolean isMediaTop() {

		boolean isMediaTop = false;

		String mediaTopUrl = MediaInfoManager.getInstance().getMediaTopUrl();
		String mediaTopStreamingUrl = MediaInfoManager.getInstance().getStreamUrlByIndex(0);
		String defaultHomeUrl = MediaInfoManager.getInstance().getIndexUrlByIndex(0);
		if ((!mediaTopUrl.equals("") && mCurrentUrl.startsWith(mediaTopUrl))
				|| (!mediaTopStreamingUrl.equals("") && mCurrentUrl.startsWith(mediaTopStreamingUrl))
				|| (!defaultHomeUrl.equals("") && mCurrentUrl.startsWith(defaultHomeUrl))
				|| mCurrentUrl.startsWith(Utility.urlSuffixedWithDevice(this, MCConstant.mHtmlHomeUrl, MCConstant.getDeviceType()))) {
			Log.v(TAG, "mediaTop");
			isMediaTop = true;
		} else {
			Log.v(TAG, "NOT mediaTop");
		}

		return isMediaTop;
	}
	
	/* オプションメニューの設定 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// メニューのクリア
		menu.clear();

		// menu_count starts at 1 and grows once per module slot, null ones included, and once per
		// fixed item. Because the refresh item is always added, the final count is at least 2 and
		// the method always returns true.
		int menu_count = 1;
		List<CalbeLixModule> modules = null;
		SubMenu moreMenu = null;

		modules = MediaInfoManager.getInstance().getModules();
		if (modules != null){

			// モジュール分のメニューを生成
			for (int i = 0; i < modules.size(); i++) {
				CalbeLixModule module = modules.get(i);

				if(module != null) {

					String title = module.getTitle();
					String icon = module.getIconResourceName();

					// On a non-top page a clipping module adds a clip entry under one shared
					// action submenu, created lazily with ID_MENU_SUBMENU and pinned to the action
					// bar; the module still gets its own item below.
					if (module.getType().equals("clipping") && !isMediaTop() ){
						//クリップ追加
						if(moreMenu == null) {
							moreMenu = menu.addSubMenu( 0, ID_MENU_SUBMENU, 1, null).setIcon(R.drawable.action);
						}
						moreMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						moreMenu.add(0, ID_MENU_CLIP, 1, "クリッピングに追加");
						
					}
					
					// Module items use their list index as both ID and order;
					// onOptionsItemSelected's default branch passes that index to
					// MediaInfoManager.handleModule.
					MenuItem menu_item = menu.add(0, i, i, title);
					// The icon is looked up by drawable name at run time, and getIdentifier
					// returns 0 for an unknown name.
					if (icon != null) {
						menu_item.setIcon(getResources().getIdentifier(icon, "drawable", getPackageName()));		
					}
				}
				menu_count++;
			}
			
			// The share entry joins the same submenu on any non-top page, but only when the module
			// list is not null.
			if(!isMediaTop()){
				//シェアボタン追加
				if(moreMenu == null) {
					moreMenu = menu.addSubMenu(0, ID_MENU_SUBMENU, 1, null).setIcon(R.drawable.action);
				}
				moreMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				moreMenu.add(0, ID_MENU_SHARE, 1, "シェアする");
			}
		}

		// The Debug Info item appears only when Utility.isDev or Utility.isMctestSigned returns
		// true.
		if ((Utility.isDev(this) || Utility.isMctestSigned(this))) {
			// デバッグ用メニュー
			menu.add(0, ID_MENU_DEBUG_INFO, menu_count++, "Debug Info");
		}

		if (MCConstant.mIsViewerMode) {
			// ログアウトメニューの追加
			String title = getResources().getString(R.string.logout);
			menu.add(0, ID_MENU_LOGOUT, menu_count++, title);
		}

		// 再読込メニューの追加
		menu.add(0, ID_MENU_REFRESH, menu_count++, R.string.page_refresh).setIcon(R.drawable.ic_menu_refresh);

		return menu_count > 1;
	}
	
	/* メニュー選択時の処理 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every fixed item handled below returns true; ID_MENU_SUBMENU returns false, which leaves
		// its submenu to default handling.
		boolean retValue = false;
		
		Log.v(TAG,"id = " + item.getItemId());
		
		switch (item.getItemId()) {
		
		case ID_MENU_DEBUG_INFO:
			// デバグ情報の表示
			StringBuilder buf = new StringBuilder();
			PackageInfo packageInfo = null;
			try {
				packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String versionName = packageInfo.versionName;
				buf.append("Version: " + versionName);
				// Owned items are listed only if the package lookup succeeds, because this line is
				// inside the same try.
				buf.append("\nOwned Items: " + mPurchasedDataManager.getOwnedItems().toString());
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			buf.append("\nAppType:" + MCConstant.mAppType);
			buf.append("\nTopUrl:\n" + mTopUrl);
			buf.append("\nCurrentUrl:\n" + mCurrentUrl);
			buf.append("\nCurrentMedia:" + MediaInfoManager.getInstance().getCurrentMedia());
			buf.append("\nMediaHomeUrl:\n" + MediaInfoManager.getInstance().getMediaTopUrl());
			Utility.showAlert(this, "Debug Info", buf.toString());
			retValue = true;
			break;

		case ID_MENU_LOGOUT:

			// ログアウトダイアログの表示
			String title = getResources().getString(R.string.logout_title);
			String message = getResources().getString(R.string.logout_message);
			Utility.showAlertThenExitWithCancel(this, title, message);
			retValue = true;
			break;

			case ID_MENU_REFRESH:
			// HTMLのリロード処理
			mWebView.clearCache(false);
			mWebView.reload();
			retValue = true;
			break;
	
		// Share and clip do not navigate: loading a javascript: URL runs shareCurrentArticle or
		// clipCurrentArticle inside the current document.
		case ID_MENU_SHARE:
			// シェアボタンのイベント発火処理
			mWebView.loadUrl(JS_SHARE_ARTICLE, mHeaders);
			retValue = true;
			break;
		case ID_MENU_CLIP:
			// クリップの処理
			mWebView.loadUrl(String.format(JS_CLIP_ARTICLE_FORMAT,"クリッピングに追加"), mHeaders);
			retValue = true;
			break;
			
		case ID_MENU_SUBMENU:
			break;			
			
		case android.R.id.home:
			Toast.makeText(this, "Go to top", Toast.LENGTH_SHORT).show();

			// Home(Top) のページに移動
			String mediaHomeUrl = MediaInfoManager.getInstance().getMediaTopUrl();
			// In media mode, pressing Home while already on the media home loads the launch URL
			// mTopUrl; in every other case it loads the media home.
			if (MCConstant.isAppMediaType() && mCurrentUrl.equals(mediaHomeUrl)) {
				mWebView.loadUrl(mTopUrl, mHeaders);
			} else {
				mWebView.loadUrl(mediaHomeUrl, mHeaders);
			}
			retValue = true;
			break;	

		default:
			// メディア関連のメニューに対する操作処理
			retValue = MediaInfoManager.getInstance().handleModule(this, item.getItemId());
			
		}

		return retValue;
	}

	/* オプションのキーの押下時処理の設定 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean retValue = true;

		// Back is handled here only for the first press (repeat count 0) while there is history;
		// otherwise the platform default runs, which finishes the activity on the first page.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && mWebView.canGoBack()) { //「戻るキー」を検出
			// In fullscreen mode the press steps back and then forward again, instead of staying
			// one page back.
			if(mFullscreenMode) { // フルスクリーン時の処理
				mWebView.goBack();						
				mWebView.goForward();						
			}else {
				mWebView.goBack();						// ページを戻る
			}
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}

		return retValue;
	}

	/* モジュール関連の外部JavaScriptからの呼び出し関数群 */
	public class WebViewBridge {

		private static final String JSON_KEY_PREMIUM = "premium";

		/**
		 * The context argument is not stored; the bridge reaches activity state through the
		 * enclosing instance.
		 */
		public WebViewBridge(Context context) {
			super();
		}

		// WebView側でのメディア情報を更新する
		public void updateModule(String json) {

			// Expects JSON with a "medianame" string. The purchase items are re-read after the
			// media changes so that PurchasedDataManager follows the new media. A parse error or a
			// missing key is only printed and leaves the previous media in place.
			try {
				// jsonを変換
				JSONObject jsonData = new JSONObject(json);

				String media = jsonData.getString(UPDATE_MODULE_JSON_KEY_MEDIANAME);
				MediaInfoManager.getInstance().setCurrentMedia(media);
				mPurchasedDataManager.setPurchaseItems(MediaInfoManager.getInstance().getPurchaseItems());
				Log.v(TAG, "update media to " + media);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// WebView側でのプレミアムコンテンツの利用情報を更新する
		public void updateIsPremium(String json){

			try {
				// An empty string clears the flag; otherwise the "premium" value must equal the
				// string "true". Example: {"premium":"true"} gives true and {"premium":"1"} gives
				// false, while a missing key throws and leaves the flag unchanged.
				if ("".equals(json)){
					mParams.mIsPremium = false;
				} else {
					// jsonを変換
					JSONObject jsonData = new JSONObject(json);
					mParams.mIsPremium = jsonData.getString(JSON_KEY_PREMIUM).equals("true");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// シェア実行処理
		public void share(final String subject){
			IndexActivity.this.share(subject);
		}
	}

	/**
	 * Every navigation start shows a toast and resets the premium flag, so each page has to report
	 * premium again through updateIsPremium.
	 */
	void onPageStarted() {
		toastProgress();
		mParams.mIsPremium = false;
	}

	void onPageFinished(String url) {
		// mCurrentUrl changes only when a page finishes, so isMediaTop and the Home action see the
		// last finished page; each finished page is also sent as a view.
		mCurrentUrl = url;
        // Analytics
        if (mGaTracker != null) {
       	 	mGaTracker.sendView(url);
        }
	}

	private void toastProgress() {
		// Show progress
		String message = getResources().getString(R.string.retrieving_with_dot);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	void share(String subject) {
		// Null or empty text shows a toast instead. Otherwise a plain-text ACTION_SEND intent is
		// started, and a failure to start it, such as no matching activity, is only logged.
		if (subject != null && !subject.equals("")) {
			// result has something
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				this.startActivity(intent);
			} catch (Exception e) {
				Log.d(TAG, "Error");
			}
		} else {
			Toast.makeText(this, "Failed to get the content", Toast.LENGTH_SHORT).show();
		}		
	}
	
	/**
	 * Returns "" for null and the argument itself otherwise.
	 */
	private static String nullToEmpty(String urlString) {
		String str = "";
		if (urlString == null) {
			return str;
		} else {
			str = urlString;
		}
		return str;
	}
	
	// InAppBilling
	private class CalbeLixPurchaseObserver extends PurchaseObserver {
		/**
		 * Used to reach the default SharedPreferences when a restore completes.
		 */
		private Context mContext;

		public CalbeLixPurchaseObserver(Context context, Handler handler) {
			super(IndexActivity.this, handler);
			mContext = context;
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			Log.i(TAG, "supported: " + supported);
			// A null or "inapp" type uses the billing alerts and "subs" uses the subscription
			// alerts, while any other type always shows the subscriptions-not-supported alert.
			// Both supported branches call restoreDatabase, which restores only until the first
			// success.
			if (type == null || type.equals("inapp")) {
				if (supported) {
					restoreDatabase();
				} else {
					String title = getResources().getString(R.string.billing_not_supported_title);
					String message = getResources().getString(R.string.billing_not_supported_message);
					Utility.showAlert(IndexActivity.this, title, message);
				}
			} else if (type.equals("subs")) {
				if (supported) {
					restoreDatabase();
				} else {
					String title = getResources().getString(R.string.subscriptions_not_supported_title);
					String message = getResources().getString(R.string.subscriptions_not_supported_message);
					Utility.showAlert(IndexActivity.this, title, message);
				}
			} else {
				String title = getResources().getString(R.string.subscriptions_not_supported_title);
				String message = getResources().getString(R.string.subscriptions_not_supported_message);
				Utility.showAlert(IndexActivity.this, title, message);
			}
		}
		
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

			// Items in the first pair of states are stored with purchaseTime as a string; items in
			// the second pair are removed.
			if (purchaseState == Consts.PurchaseState.PURCHASED || purchaseState == Consts.PurchaseState.REFUNDED) {
				mPurchasedDataManager.putPurchased(itemId, String.valueOf(purchaseTime));
			} else if (purchaseState == Consts.PurchaseState.CANCELED || purchaseState == Consts.PurchaseState.EXPIRED) {
				mPurchasedDataManager.removePurchased(itemId);
			}
			// isSubscribed is checked after every state change, so show_premium runs again for any
			// item change while a subscription is held.
			if (mPurchasedDataManager.isSubscribed()) {
				// premium=TRUE
				mWebView.loadUrl(JS_SHOW_PREMIUM, mHeaders);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {

			Log.d(TAG, request.mProductId + ": " + responseCode);

			// Only logs the outcome; no stored state changes here.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
			} else {
				Log.i(TAG, "purchase failed");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			// An error leaves the flag false, so the next supported billing check triggers another
			// restore.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(PREF_KEY_DB_INITIALIZED, true);
				edit.commit();
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}

	/**
	 * A restore runs only while PREF_KEY_DB_INITIALIZED is false. onRestoreTransactionsResponse
	 * sets the flag only on success, so a failed restore is tried again.
	 */
	private void restoreDatabase() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean initialized = prefs.getBoolean(PREF_KEY_DB_INITIALIZED, false);
		if (!initialized) {
			mBillingService.restoreTransactions();
			Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
		}
	}

	private void initializeOwnedItems() {
		// Each call starts a new thread; nothing waits for it or reports when it finishes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mPurchasedDataManager.doInitializeOwnedItems();
			}
		}).start();
	}

	public void showSubscription(String subscriptionType) {
		// Maps the subscription type to a SKU and requests a "subs" purchase with an empty
		// payload. Success is reported to analytics as a page-opened event, and failure shows the
		// billing-not-supported alert.
		String sku = mPurchasedDataManager.getItemName(subscriptionType);
		String payloadContents = "";
		boolean success = mBillingService.requestPurchase(sku, "subs", payloadContents);
		if (success) {
			if (mGaTracker != null) {
				mGaTracker.sendEvent("Subscription", "Subscription Item Page Opened", sku, GoogleAnalyticsHelper.OPT_VALUE);		
			}
		} else {
			String title = getResources().getString(R.string.billing_not_supported_title);
			String message = getResources().getString(R.string.billing_not_supported_message);
			Utility.showAlert(this, title, message);		
		}
	}

	public void setFullscreenMode(boolean fullscreenMode) {
		mFullscreenMode = fullscreenMode;
	}
}
