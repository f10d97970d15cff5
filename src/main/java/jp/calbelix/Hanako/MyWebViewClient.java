/*
 * WebView client for IndexActivity that decides which link taps load in the page and which become
 * other actions: the purchase info page, setting a wallpaper, the subscription screen, the system
 * browser, Adobe Reader for PDFs, the YouTube app, or another app for off-site links. After each
 * load it either replaces a failed page with the bundled no-page HTML or runs page scripts and
 * reports the finish to the activity. onReceivedError sets mHasError, and the next onPageFinished
 * reads it and clears it only when it shows the no-page file. The activity passed in is cast to
 * IndexActivity by several callbacks.
 */
package jp.calbelix.Hanako;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.calbelix.billing.PurchasedDataManager;

/**
 * @brief IndexActivityのWebViewに関するハンドリングをするClass
 * 
 * WebViewのクライアントとして、リンクの遷移の処理などを担うClass。
 *
 */
public class MyWebViewClient extends WebViewClient {
	
	private static final String JS_SHOW_PREMIUM = "javascript:show_premium()";
	private static final String JS_REPLACE_YOUTUBE = "javascript:if (typeof replaceYouTube !== 'undefined') {replaceYouTube()}";
	private static final String MC_SCHEME_PREMIUM = "calbelix:premium";
	private static final String MC_SCHEME_WALLPAPER = "^calbelix:wallpaper/(.*)$";
	private static final String MC_SCHEME_OPEN_URL = "calbelix:open_url";
	private static final String MC_SCHEME_SUBSCRIBE = "^calbelix:subscribe/(.*)$";
	private static final String URL_PATTERN_CALBELIX = "^((https?://)?((www|test)\\.clipsite\\.example|1-6\\.clipapp\\.example)([:/?#]|$)|file://)";
	/**
	 * Searched anywhere in the URL with find(), so a YouTube link embedded in another URL also
	 * matches.
	 */
	private static final String URL_PATTERN_YOUTUBE = "(https?:)?//www.youtube.com";
	/**
	 * Used with matches(), so it must cover the whole URL.
	 */
	private static final String URL_PATTERN_CHANNELS = ".*/view/channels/.*";
	private static final String FILE_EXTENSION_PDF = "pdf";
	static final String ADOBE_PACKAGE_NAME = "com.adobe.reader";
	private static final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";
	static final String ADOBE_DOWNLOAD_DIR = "/Download/Adobe Reader/";
	
	private Activity mActivity;
	private CalbeLixParams mParams;
	private PurchasedDataManager mPurchased;
	
	/**
	 * Set by onReceivedError and read by onPageFinished.
	 */
	private boolean mHasError;

	/**
	 * コンストラクタ
	 * 
	 * @param activity : Applicationのアクティビティ
	 * 
	 * @brief コンストラクタ
	 */
	MyWebViewClient(Activity activity) {
		mActivity = activity;
		mParams = CalbeLixParams.getInstance();
		mPurchased = PurchasedDataManager.getInstance(activity);
	}

	/**
	 *
	 * @brief リンク遷移のハンドリング
	 * 
	 * リンクをクリックした際に、mobileclip独自のリンクであれば別途処理をする。
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Checks run in order: premium gate, calbelix: schemes, PDF, YouTube, then external
		// links. Returning false lets the WebView load the URL itself.
		boolean handled = false;
		
		// The premium gate stops non-subscribers only, and lets the subscribe links through; a
		// subscriber's link goes on through the rules below.
		if (mParams.mIsPremium && !url.matches(URL_PATTERN_CHANNELS) && !url.matches(MC_SCHEME_SUBSCRIBE) && mPurchased.isSubscribed() == false) {
			// Loading the purchase page and returning true means the tapped URL itself never
			// loads.
			view.loadUrl(MediaInfoManager.getInstance().getPurchaseInfoPage());
			handled = true;
			
		} else if (url.equals(MC_SCHEME_PREMIUM)) {
			view.loadUrl(MediaInfoManager.getInstance().getPurchaseInfoPage());
			handled = true;
			
		} else {
			
			Matcher matcher = Pattern.compile(MC_SCHEME_WALLPAPER).matcher(url);
			if (matcher.matches()) {
				String imageUrl = matcher.group(1);
				Utility.setWallpaper(mActivity, "http://" + imageUrl);
				handled = true;
			} else {
				matcher = Pattern.compile(MC_SCHEME_SUBSCRIBE).matcher(url);
				if (matcher.matches()) {
					// The text after "calbelix:subscribe/" is passed as is to IndexActivity.
					String subscriptionType = matcher.group(1);
					((IndexActivity) mActivity).showSubscription(subscriptionType);
					handled = true;
				} else if (url.startsWith(MC_SCHEME_OPEN_URL)) {
					String[] parts = url.split("[?]");
					String[] subParts = parts[1].split("=");
					String s = Uri.decode(subParts[1]);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
					mActivity.startActivity(browserIntent);
					handled = true;
				} else if (url.endsWith(FILE_EXTENSION_PDF)) {
					// Matches any URL whose last three characters are "pdf", case-sensitive, so a
					// URL that ends in a query string does not match.
					openPdfWithAdobe(url);
					handled = true;
				} else if (Pattern.compile(URL_PATTERN_YOUTUBE).matcher(url).find()){
					// Without the YouTube app, startActivity throws ActivityNotFoundException, and
					// the catch sends the user to its store page instead.
					try {
						final Intent intent = new Intent();
						intent.setPackage(YOUTUBE_PACKAGE_NAME);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						mActivity.startActivity(intent);
					} catch (Exception e) {
						Utility.jumpToPlayStore(mActivity, YOUTUBE_PACKAGE_NAME);
					}
					handled = true;
				} else if (Pattern.compile(URL_PATTERN_CALBELIX).matcher(url).find() == false) {
					// open external links in another app
					final Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					mActivity.startActivity(intent);
					handled = true;
				}
			}
		}
		return handled;
	}
	
	/**
	 * Adobe ReaderでPDFを開く
	 * 
	 * @param url : 表示するPDFのURL
	 */
	private void openPdfWithAdobe(String url) {
		// Looks for a copy Adobe Reader saved under the same file name; for example,
		// .../docs/a.pdf checks <external storage>/Download/Adobe Reader/a.pdf and opens that file
		// instead of the URL when it exists.
		String fileName = Uri.parse(url).getLastPathSegment();
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + ADOBE_DOWNLOAD_DIR + fileName;
		
		File file = new File(path);
		Uri uri = null;
		if (file.exists()) {
			uri = Uri.fromFile(file);
		} else {
			uri = Uri.parse(url);
		}
		
		try {
			// getLaunchIntentForPackage returns null when the app is not installed, so the next
			// line throws NullPointerException and the catch offers the store page instead.
			Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(ADOBE_PACKAGE_NAME);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			mActivity.startActivity(intent);
		} catch (Exception e) {
			
			AlertDialog dialog = new AlertDialog.Builder(mActivity)
			.setMessage(R.string.msg_install_adobe)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Utility.jumpToPlayStore(mActivity, ADOBE_PACKAGE_NAME);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).create();
			
			dialog.show();
		}
	}

	/**
	 *
	 * @brief 遷移先URLの読み込み開始したときに走る
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {	
		// Lets IndexActivity react to every load start.
		super.onPageStarted(view, url, favicon);
		
		((IndexActivity)mActivity).onPageStarted();
	}
	
	/**
	 *
	 * @brief ページの読み込みが終わったときに走る
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		// After a load error, unless offline mode is on, the bundled no-page file replaces the
		// page. Loading it fires onPageFinished again, and with the flag cleared that call takes
		// the else path.
		if (mHasError && !mParams.mIsOfflineInvoked) {
			view.loadUrl(mActivity.getResources().getString(R.string.file_nopage_html));
			mHasError = false;
		} else {
			if (mPurchased.isSubscribed()) {
				// javascript: URLs run the script in the current page. show_premium is called only
				// for subscribers, and replaceYouTube runs only when the page defines it.
				view.loadUrl(JS_SHOW_PREMIUM);
			}
			view.loadUrl(JS_REPLACE_YOUTUBE);

			((IndexActivity) mActivity).onPageFinished(url);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		
		// Only records the error; the page is swapped when onPageFinished runs.
		mHasError = true;
	}
	
}
