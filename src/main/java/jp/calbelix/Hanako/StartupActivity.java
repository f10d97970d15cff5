/*
 * Shows a splash screen while deciding which screen the app opens first. It stores any auth token
 * from the launching URI and sets it as a WebView cookie, and in viewer mode it runs a login
 * dialog first; then LoadJsonTask fetches the media JSON. A successful response fills
 * MediaInfoManager, and when a token is stored CheckAuthTask verifies it before startMain opens
 * BookshelfActivity or IndexActivity. An unknown host falls back to saved media info and the
 * cached URL. MCConstant.init must run before anything reads its host, root media or mode, and
 * shared preferences carry the token, login state, notified URL and cached URL between launches.
 */
package jp.calbelix.Hanako;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URI;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hanakoのapp起動時に表示するActivity
 *
 */
public class StartupActivity extends Activity {
	//
	// Private definitions and variables
	//
	static final String TAG = "StartupActivity";

	// Format for get JSON data.
	private static final String JSON_URL_FORMAT = "http://%s/api/%s/v2/%s.json?device=%s&appver=%s";
	/**
	 * The single placeholder takes MCConstant.mHost; the request sends the typed media ID and
	 * password as HTTP credentials.
	 */
	private static final String AUTH_URL_FORMAT = "http://%s/api/v2/auth";

	private static final String JSON_NAME_CHANNELS = "channels";

	/**
	 * Set true when the auth verify URL answers 200 with the stored token, and set false when a
	 * later check fails after it was true.
	 */
	public static final String PREF_KEY_LOGIN_SUBSCRIPTION = "login_subscription";

	private static final String PREF_KEY_MEDIA_ID = "media_id";
	private static final String PREF_KEY_PASSWORD = "password";
	private static final String PREF_KEY_AUTH_TOKEN = "auth_token";
	
	/**
	 * getNotifyUrl reads this value and then empties it, so a notified page is opened on one
	 * launch only.
	 */
	private static final String PREF_KEY_NOTIFIED_URL = "notified_url";
	// アプリで使う画面が前回起動時に取得しておいたhtmlのURL
	private static final String PREF_KEY_CACHED_URL = "home_url_to_cache";
	
	private static final String JSON_NAME_PREVIEW = "preview";
	private static final String JSON_NAME_LATEST = "latest";
	private static final String APP_TYPE_MEDIA = "media";

	/**
	 * Filled with host, root media and device type to build the channel page when mHtmlHomeUrl is
	 * empty.
	 */
	private static final String CHANNELS_URL_FORMAT = "http://%s/view/channels/%s_%s.html";
	/**
	 * Created during field initialisation on the main thread, so runnables posted from the login
	 * thread run on the main thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Same object as this; inner classes and listeners use it because this there means the inner
	 * instance.
	 */
	private Activity mSelf;

	private Dialog mSplashDialog;

	//
	// Public methods
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		mSelf = this;
		
		// mainviewからprefを読み落としてしまわないようにここでinitをする
		MCConstant.init(this);

		// トークンを取得・保存
		initAuthToken();

		// In viewer mode the JSON load waits until the login dialog succeeds; otherwise the root
		// media loads at once, with the token initAuthToken just stored available for its header.
		if (MCConstant.mIsViewerMode) {
			// ログインプレビューアー用ログインダイアログ表示
			startViewerMode();
		} else {
			loadJSON(MCConstant.mRootMedia);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (mSplashDialog != null) {
			// Close Dialog when this activity is pause
			mSplashDialog.dismiss();
		}		
	}

	/**
	 * Shows a login dialog prefilled with the last media ID and password that authenticated. The
	 * button sends a basic-auth GET to the auth URL on a new thread; on 200 it saves both values,
	 * then on the main thread dismisses the dialog, makes the typed media ID the root media and
	 * loads its JSON.
	 */
	private void startViewerMode() {
		final Dialog loginDialog = new Dialog(this);
		final Resources r = getResources();
		loginDialog.setTitle(r.getString(R.string.login_dialog_title));

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.login, null);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String mediaId = sp.getString(PREF_KEY_MEDIA_ID, "");
		String password = sp.getString(PREF_KEY_PASSWORD, "");
		EditText mediaId_edittext = (EditText) dialogView.findViewById(R.id.mediaId);
		EditText password_edittext = (EditText) dialogView.findViewById(R.id.password);
		mediaId_edittext.setText(mediaId);
		password_edittext.setText(password);
		loginDialog.setContentView(dialogView);
		loginDialog.show();

		Button login_button = (Button)dialogView.findViewById(R.id.login_button);
		login_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				EditText mediaId_edittext = (EditText) dialogView.findViewById(R.id.mediaId);
				EditText password_edittext = (EditText) dialogView.findViewById(R.id.password);
				final String mediaId = mediaId_edittext.getText().toString();
				final String password = password_edittext.getText().toString();

				new Thread(new Runnable() {
					@Override
					public void run() {
						DefaultHttpClient httpclient = new DefaultHttpClient();
						// AuthScope.ANY offers these credentials to any host that challenges, and
						// the typed values are used as entered, including empty ones.
						httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(mediaId, password));

						final HttpGet authHttpGet = new HttpGet(String.format(StartupActivity.AUTH_URL_FORMAT, MCConstant.mHost));
						try {
							final HttpResponse response = httpclient.execute(authHttpGet);
							Log.d(TAG, "status code:" + String.valueOf(response.getStatusLine().getStatusCode()));
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								// ダイアログ表示時に読み込むのと同じPreferenceに保存する
								SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(StartupActivity.this);
								SharedPreferences.Editor editor = sp.edit();
								editor.putString(PREF_KEY_MEDIA_ID, mediaId);
								editor.putString(PREF_KEY_PASSWORD, password);
								editor.commit();
								// Dismissing the dialog and starting the AsyncTask in loadJSON
								// must happen on the main thread, hence the handler post.
								mHandler.post(new Runnable() {
									public void run() {
										loginDialog.dismiss();
										// 読み込むメディアはその名前で保持されるため、ログインしたメディアをトップにする
										MCConstant.mRootMedia = mediaId;
										loadJSON(mediaId);
									}
								});
							} else {
								final String title = StartupActivity.this.getResources().getString(R.string.error);
								final String message = StartupActivity.this.getResources().getString(R.string.authentication_failed);
								Utility.showAlert(StartupActivity.this, title, message);
							}
						} catch (Exception e) {
							// A thrown network or I/O error ends the app after the alert, whereas
							// a non-200 answer leaves the dialog open for another try.
							e.printStackTrace();
							final String title = StartupActivity.this.getResources().getString(R.string.error);
							final String message = StartupActivity.this.getResources().getString(R.string.please_restart_the_app_when_the_network_connection_is_available);
							Utility.showAlertThenExit(StartupActivity.this, title, message);
						} finally {
							// Runs on every path so the client's connections are released after
							// its single request.
							httpclient.getConnectionManager().shutdown();
						}
					}
				}).start();
			}
		});
	}

	private void loadJSON(String medianame) {
		String json_name;

		if (MCConstant.isAppMediaType()) {
			json_name = JSON_NAME_CHANNELS;
		} else {
			if (MCConstant.mIsViewerMode) {
				json_name = JSON_NAME_PREVIEW;				
			} else {
				json_name = JSON_NAME_LATEST;
			}
		}
		String jsonUrl = String.format(JSON_URL_FORMAT, MCConstant.mHost, medianame, json_name, MCConstant.getDeviceType(), MCConstant.mAppVer);
		Log.d(TAG, "jsonUrl:" + jsonUrl);
		try {
			final HttpGet httpRequest = new HttpGet(new URI(jsonUrl));
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String authToken = sp.getString(PREF_KEY_AUTH_TOKEN, null);
			if (authToken != null) {
				httpRequest.setHeader("X-Calbelix-Auth-Token", authToken);
			}
			
			LoadJsonTask task = new LoadJsonTask(this);
			task.execute(httpRequest);
		} catch (Exception e) {
			e.printStackTrace();
			final String title = getResources().getString(R.string.error);
			final String message = getResources().getString(R.string.server_error);
			Utility.showAlertThenExit(this, title, message);
		}
	}
	
	/**
	 * A bookshelf-top media always opens BookshelfActivity. On success it opens the notified URL
	 * if there is one, else the top page, and saves that URL for later only when HTML cache is
	 * enabled, storing empty otherwise. On failure it opens the cached URL in offline mode only
	 * when caching is enabled and a URL was saved; otherwise it alerts and exits.
	 */
	private void startMainActivity(boolean isJsonLoadSuccess) {

		if (MediaInfoManager.getInstance().isBookshelfMediaTop()) {
			// start bookshelf activity
			Intent i = new Intent(mSelf, BookshelfActivity.class);
			mSelf.startActivity(i);
			finish();
		} else if(isJsonLoadSuccess) {
			String url = getTopPageUrl();
			String notifyUrl = getNotifyUrl();

			// notify優先
			if (!notifyUrl.equals("")) {
				url = notifyUrl;
			} 

			if(MediaInfoManager.getInstance().isHtmlCacheEnabled()) {
				// save URL in preference to use next app startup
				saveUrlToCache(url);
			} else {
				// 前回のcacheをクリアしておくことでオンラインモードかつnotifyがあった場合以外は
				// cacheは使用されない
				saveUrlToCache("");
			}

			// start index activity with url
			startIndexActivityWithUrl(url);
		} else {
			String url = getCachedUrl();
			// cacheを使用できるようにするためには以下のふたつの条件のうちどちらか
			// ①初めてアプリを起動した場合
			//   cacheがないため使用しない
			// ②オフラインモード
			//   このモードのときのみcacheが使用されるため
			if(MediaInfoManager.getInstance().isHtmlCacheEnabled() && ! url.equals("")) {
				// Marks that this session started from the cache without a network response.
				CalbeLixParams.getInstance().mIsOfflineInvoked = true;
				startIndexActivityWithUrl(url);
			} else {
				// return error
				final String title = mSelf.getResources().getString(R.string.error);
				final String message = mSelf.getResources().getString(R.string.please_restart_the_app_when_the_network_connection_is_available);
				Utility.showAlertThenExit(mSelf, title, message);
			}
		}

	}
	/**
	 * Offline counterpart of initMediaInfoManager: reloads media info saved earlier, the plural
	 * form for the app media type, and returns false when there is nothing to start from.
	 */
	private boolean restoreMediaInfoManager(){
		boolean ret=false;

		// restore MediaInfo 
		MediaInfoManager.getInstance().setCurrentMedia(MCConstant.mRootMedia);
		if (MCConstant.isAppMediaType()) {
			ret = MediaInfoManager.getInstance().loadMediaInfos(mSelf);
		} else {
			ret = MediaInfoManager.getInstance().loadMediaInfo(mSelf);
		}
		
		return ret;
	}

	/**
	 * Parses the response as a JSON array for the app media type, or as a JSON object otherwise; a
	 * parse failure is only logged and startup continues.
	 */
	private void initMediaInfoManager(String result){
		MediaInfoManager.getInstance().setCurrentMedia(MCConstant.mRootMedia);
		if (MCConstant.isAppMediaType()) {
			try {
				JSONArray jsonArray = new JSONArray(result);
				MediaInfoManager.getInstance().initMediaInfos(mSelf, jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				MediaInfoManager.getInstance().initMediaInfo(mSelf, jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same routing as the success branch of startMainActivity, but the URL was already chosen by
	 * CheckAuthTask, so the notified URL is not read a second time.
	 */
	private void startMain(String url) {
		if (MediaInfoManager.getInstance().isBookshelfMediaTop()) {
			// start bookshelf activity
			startBookshelfActivity();
		} else {
			if(MediaInfoManager.getInstance().isHtmlCacheEnabled()) {
				// save URL in preference to use next app startup
				saveUrlToCache(url);
			} else {
				// 前回のcacheをクリアしておくことでオンラインモードかつnotifyがあった場合以外は
				// cacheは使用されない
				saveUrlToCache("");
			}

			// start index activity with url
			startIndexActivityWithUrl(url);
		}

	}

	private void startBookshelfActivity() {
		Intent i = new Intent(mSelf, BookshelfActivity.class);
		mSelf.startActivity(i);
		finish();
	}

	/**
	 * For the app media type it uses mHtmlHomeUrl with the device suffix from Utility, or the
	 * channel page when that is empty. For a single media it takes entry 0's stream URL on tablets
	 * and its index URL otherwise. setCurrentMedia runs first so these lookups read the root
	 * media.
	 */
	private String getTopPageUrl() {

		MediaInfoManager.getInstance().setCurrentMedia(MCConstant.mRootMedia);
		String url;
		if (MCConstant.isAppMediaType()) {
			if (MCConstant.mHtmlHomeUrl.equals("")) {
				// use CHANNELS_URL_FORMAT
				url = String.format(CHANNELS_URL_FORMAT, MCConstant.mHost, MCConstant.mRootMedia, MCConstant.getDeviceType());
			} else {
				url = Utility.urlSuffixedWithDevice(mSelf, MCConstant.mHtmlHomeUrl, MCConstant.getDeviceType());

			}
		} else {
			// use media index URL
			if (MCConstant.getDeviceType().equals(MCConstant.DEVICE_TYPE_TABLET)) {
				url = MediaInfoManager.getInstance().getStreamUrlByIndex(0);
			} else {
				url = MediaInfoManager.getInstance().getIndexUrlByIndex(0);
			}
		}
		return url;
	}

	/**
	 * Clears the stored value before returning so the next launch does not reopen it; callers
	 * treat an empty result as no notification.
	 */
	private String getNotifyUrl() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mSelf);
		SharedPreferences.Editor editor = pref.edit();
		
		String notifiedUrl = pref.getString(PREF_KEY_NOTIFIED_URL, "");
		// 通知URLは一度だけ使うためクリアする
		if(notifiedUrl != null && ! notifiedUrl.equals("")) {
			editor.putString(PREF_KEY_NOTIFIED_URL, "");
			editor.commit();
		}

		return Utility.urlSuffixedWithDevice(mSelf, notifiedUrl, MCConstant.getDeviceType());
	}

	/**
	 * finish drops the splash from the back stack, so Back from IndexActivity does not return
	 * here.
	 */
	private void startIndexActivityWithUrl(String url) {

		Intent i = new Intent(mSelf, IndexActivity.class);
		i.putExtra(IndexActivity.EXTRA_KEY_URL, url);
		mSelf.startActivity(i);

		finish();
	}

	//
	// private definitions and implementations
	//
	private void initAuthToken() {
		Uri uri = getIntent().getData();
		if (uri != null) {
			String[] scheme_params = uri.toString().split(":", -1);
			String[] paths = scheme_params[1].split("/");
			String type = paths[0];
			if (type.equals("auth_token") && paths.length > 1) {
				String token = paths[1];

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(PREF_KEY_AUTH_TOKEN, token);
				editor.commit();
				Log.d(TAG, "auth_token stored");
			}
		}

		// set cookie for WebView
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Any stored token, from this launch or an earlier one, becomes an auth_token cookie for
		// the host and for a second domain from resources, so pages in WebView carry it too.
		String token = prefs.getString(PREF_KEY_AUTH_TOKEN, "");
		if (! token.equals("")) {
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			
			// Drops the port, so host:8080 yields host.
			String domain = MCConstant.mHost.split(":")[0];
			cookieManager.setCookie("http://" + domain + "/", "auth_token=" + token + "; Path=/; Domain=" + domain);
			
			String domain_alt = getResources().getString(R.string.alt_cookie_domain);
			cookieManager.setCookie("http://" + domain_alt + "/", "auth_token=" + token + "; Path=/; Domain=" + domain_alt);
			
			// sync writes the cookies to persistent storage before the next activity's WebView
			// reads them.
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * ログインが必要かどうか、必要なかった場合に遷移するためのURLをバックグランドで調べるHTTP通信が終わった際の処理
	 */
	public class CheckAuthTask extends AsyncTask<HttpUriRequest, Void, Integer> {

		private HttpClient mClient;
		private String mUrl;
		private Context mContext;

		public CheckAuthTask(Context context) {
			mContext = context;
			mClient = new DefaultHttpClient();
			// notify優先、なければトップページ
			String notifyUrl = getNotifyUrl();
			// The target is fixed here on the main thread, before the request runs; reading the
			// notified URL also clears it.
			mUrl = notifyUrl.equals("") ? getTopPageUrl() : notifyUrl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(HttpUriRequest... params) {
			// Holds the HTTP status, or -1 when the request throws, which onPostExecute treats
			// like any non-200.
			Integer statusCode;
			try {
				HttpUriRequest req = params[0];
				HttpResponse res = mClient.execute(req);
				statusCode = res.getStatusLine().getStatusCode();
			} catch (Exception e) {
				e.printStackTrace();
				statusCode = -1;
			}

			return statusCode;
		}

		/**
		 * A 200 turns login subscription on and continues. A failure while it was on turns it off
		 * and asks whether to open the login URL in the browser; either button then continues to
		 * startMain. A failure while it was already off continues directly. The editor commits at
		 * the end, before the dialog is answered.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mSelf);
			SharedPreferences.Editor editor = sp.edit();
			if (result == HttpStatus.SC_OK) {
				editor.putBoolean(PREF_KEY_LOGIN_SUBSCRIPTION, true);

				Toast.makeText(mSelf, "Enable login subscription", Toast.LENGTH_SHORT).show();
				startMain(mUrl);
			} else {
				boolean isLoginSubscription = sp.getBoolean(PREF_KEY_LOGIN_SUBSCRIPTION, false);
				if (isLoginSubscription) {
					editor.putBoolean(PREF_KEY_LOGIN_SUBSCRIPTION, false);

					Toast.makeText(mSelf, "Disable login subscription", Toast.LENGTH_SHORT).show();
					new AlertDialog.Builder(mSelf).setMessage(R.string.msg_open_login_page).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MediaInfoManager.getInstance().getLoginUrl()));
							mContext.startActivity(browserIntent);
							startMain(mUrl);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startMain(mUrl);
						}
					}).setCancelable(false).show();
				} else {
					startMain(mUrl);
				}
			}

			editor.commit();
		}
	}


	/**
	 * Jsonをロードした後
	 * Notifyメッセージを処理
	 */
	public class LoadJsonTask extends AsyncTask<HttpUriRequest, Void, String> {
		private HttpClient mClient;
		private Context mContext;

        /**
         * Field of the 401 body naming the page opened in the browser.
         */
        private static final String JSON_KEY_LOGIN_URL = "loginUrl";

		public LoadJsonTask(Context context) {
			mContext = context;
			mClient = new DefaultHttpClient();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(HttpUriRequest... params) {
			// Holds the body on success, the reason phrase after a 401, or the marker
			// UnknownHostException or Exception. BasicResponseHandler throws for statuses of 300
			// and above, which ends in the Exception marker.
			String responseString = "";
			try {
				HttpUriRequest req = params[0];
				HttpResponse res = mClient.execute(req);

				// On 401 the body's loginUrl opens in a browser, and the reason phrase is
				// returned, so onPostExecute handles it like a body.
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					String jsonString = EntityUtils.toString(res.getEntity());
					JSONObject json = new JSONObject(jsonString);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(json.getString(JSON_KEY_LOGIN_URL)));
					mContext.startActivity(intent);
					responseString = res.getStatusLine().getReasonPhrase();
				} else {
					BasicResponseHandler handler = new BasicResponseHandler();
					responseString = handler.handleResponse(res);
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				responseString = "UnknownHostException";
			} catch (Exception e) {
				e.printStackTrace();
				responseString = "Exception";
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
				
			// A host that cannot be resolved means offline: saved media info lets startup continue
			// from the cached URL, and otherwise the app exits.
			if (result.equals("UnknownHostException")) {
				if(restoreMediaInfoManager()) {
					startMainActivity(false);
				} else {
					// オフラインモードで起動するための情報もないため、エラーを表示して終了する。
					final String title = mContext.getString(R.string.error);
					final String message = mContext.getString(R.string.network_error_start);
					Utility.showAlertThenExit(mSelf, title, message);
				}
				
			} else if (result.equals("Exception")) {
				// UnknownHostException以外の例外発生
				final String title = mSelf.getResources().getString(R.string.error);
				final String message = mSelf.getResources().getString(R.string.server_error);
				Utility.showAlertThenExit(mSelf, title, message);
			} else {
				// MediaInfoManager instance must be ready.
				initMediaInfoManager(result);

				// check if user login is required.
				try {
					// MediaInfoManager was just filled from the response, so it can supply the
					// verify URL. The check runs only when a token is stored; otherwise startup
					// proceeds as a JSON success.
					final HttpGet httpRequest = new HttpGet(new URI(MediaInfoManager.getInstance().getAuthVerifyUrl()));
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
					String authToken = sp.getString(PREF_KEY_AUTH_TOKEN, null);
					if (authToken != null) {
						httpRequest.setHeader("X-Calbelix-Auth-Token", authToken);
						CheckAuthTask task = new CheckAuthTask(mContext);
						task.execute(httpRequest);
					} else {
						startMainActivity(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	
	}
	/**
	 * Empty when nothing was saved or the last online start had caching disabled.
	 */
	private String getCachedUrl() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mSelf);
		return sp.getString(PREF_KEY_CACHED_URL, "");
	}

	/**
	 * commit writes synchronously, so the value is stored before the next activity starts.
	 */
	private void saveUrlToCache(String url) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mSelf);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PREF_KEY_CACHED_URL, url);
		editor.commit();
	}
}
