/*
 * Drives IndexActivity under Robolectric against the local CMS at HOST and checks what it does
 * with the things a user does: tapped links, swipes, the back key, the options menu and calls
 * through the JavaScript bridge, plus how subscription state comes back after a restart. setUp
 * starts the CMS, resets AppDriver and opens the index page. open() takes the WebView, its client
 * and the "WebViewBridge" interface from the Robolectric shadow, so tests call them directly
 * instead of through a page. Results are read back from the shadow's last loaded URL and from the
 * next started intent. Several tests change process-wide singletons or AppDriver.SETTINGS and then
 * call open() again, so whether a change comes before or after open() decides what the activity
 * sees.
 */
package jp.calbelix.Hanako;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.calbelix.billing.Consts;
import jp.calbelix.billing.PurchaseDatabase;
import jp.calbelix.billing.PurchasedDataManager;
import jp.calbelix.billing.ResponseHandler;
import jp.calbelix.view.MainWebView;

@RunWith(HanakoTestRunner.class)
public class IndexActivityTest {

	/**
	 * Every expected URL is built from this address, so it must match the host the CMS is started
	 * on.
	 */
	private static final String HOST = "http://localhost:18080";
	/**
	 * The page the app is expected to load when the premium gate stops a tap, and the page the
	 * subscription menu items open.
	 */
	private static final String PURCHASE_PAGE = HOST + "/view/demo/subscribe.html";

	private IndexActivity mActivity;
	private MainWebView mWebView;
	private WebViewClient mClient;
	private IndexActivity.WebViewBridge mBridge;

	@Before
	public void setUp() throws Exception {
		AppDriver.startCms();
		AppDriver.reset();
		open();
	}

	/**
	 * Overwrites all four fields, so after a reopen the helpers below act on the new activity and
	 * WebView.
	 */
	private void open() throws Exception {
		mActivity = AppDriver.openIndexPage();
		mWebView = mActivity.findViewById(R.id.web_view);
		mClient = shadowOf(mWebView).getWebViewClient();
		mBridge = (IndexActivity.WebViewBridge) shadowOf(mWebView).getJavascriptInterface("WebViewBridge");
		// Runs the work the activity posted while starting, so assertions see the finished
		// start-up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Includes "javascript:" URLs, which is how the app calls the page, so one getter shows both
	 * navigation and page calls.
	 */
	private String lastUrl() {
		return shadowOf(mWebView).getLastLoadedUrl();
	}

	/**
	 * True means the app took the URL over (started another app, loaded something else or showed a
	 * dialog). False means the WebView loads it itself.
	 */
	private boolean tap(String url) {
		return mClient.shouldOverrideUrlLoading(mWebView, url);
	}

	/**
	 * Each call consumes one intent and gives null when none is left, so assertNull after a tap
	 * proves the tap started nothing.
	 */
	private Intent started() {
		return shadowOf(mActivity).getNextStartedActivity();
	}

	/**
	 * The return value is the activity's "handled" flag for the item with that id, looked up in a
	 * menu freshly built by AppDriver.
	 */
	private boolean select(int itemId) {
		return mActivity.onOptionsItemSelected(AppDriver.optionsMenu(mActivity).findItem(itemId));
	}

	@Test
	public void linksLoadInPlaceOrGoToOtherApps() throws Exception {
		assertEquals(HOST + "/view/demo/index.html", lastUrl());
		// The first load is expected to carry the Japanese Accept-Language header.
		assertEquals("ja", shadowOf(mWebView).getLastAdditionalHttpHeaders().get("Accept-Language"));

		// Links on the site's own host stay in the WebView; any other host goes out as an intent
		// with that URI.
		assertFalse(tap("http://www.clipsite.example/article.html"));
		assertTrue(tap("http://other.example/page"));
		assertEquals(Uri.parse("http://other.example/page"), started().getData());
		assertTrue(tap("calbelix:open_url?url=http%3A%2F%2Fother.example%2Fx%3Fa%3D1"));
		assertEquals(Uri.parse("http://other.example/x?a=1"), started().getData());
		// Video links are sent to one fixed package instead of a generic view intent.
		assertTrue(tap("https://www.youtube.com/watch?v=abc"));
		assertEquals("com.google.android.youtube", started().getPackage());
		// The premium scheme is handled in place, by loading the purchase page into the same
		// WebView.
		assertTrue(tap("calbelix:premium"));
		assertEquals(PURCHASE_PAGE, lastUrl());

		// no PDF reader: the install dialog leads to the Play Store
		assertTrue(tap("http://www.clipsite.example/doc.pdf"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.msg_install_adobe), shadowOf(dialog).getMessage());
		// The positive button only posts its work, so the looper must be idled before the market
		// intent can be read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("market://details?id=com.adobe.reader"), started().getData());

		// The image is given as host and path without a scheme. The bitmap arrives later, so the
		// test polls with idleUntil until the wallpaper shadow holds a system bitmap.
		assertTrue(tap("calbelix:wallpaper/localhost:18080/images/cover1.png"));
		WallpaperManager wallpaper = WallpaperManager.getInstance(mActivity);
		AppDriver.idleUntil(() -> shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
	}

	@Test
	public void premiumGateStopsNonSubscribersOnlyAndComesFirst() throws Exception {
		// Marks the current page as premium. While the user is not subscribed, an outward link is
		// turned into a load of the purchase page and starts no intent.
		mBridge.updateIsPremium("{\"premium\":\"true\"}");
		assertTrue(tap("calbelix:open_url?url=http%3A%2F%2Fother.example%2F"));
		assertEquals(PURCHASE_PAGE, lastUrl());
		assertNull(started());
		// A page on the site's own host still loads in place while the gate is up.
		assertFalse(tap("http://www.clipsite.example/view/channels/demo_android.html"));
		// the purchase page's subscribe link asks the store
		assertTrue(tap("calbelix:subscribe/monthly"));
		// The subscribe tap is expected to leave an event line in the "GAV2" log.
		assertTrue(AppDriver.logs("GAV2").toString().contains("Subscription Item Page Opened"));

		// The login_subscription preference alone counts as subscribed, so the same kind of tap
		// now leaves the app.
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("login_subscription", true).commit();
		assertTrue(tap("http://other.example/page"));
		assertEquals(Uri.parse("http://other.example/page"), started().getData());
		assertFalse(tap("http://www.clipsite.example/premium.html"));

		// An empty premium string clears the mark; with the user also unsubscribed, on-site pages
		// still load in place.
		mBridge.updateIsPremium("");
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("login_subscription", false).commit();
		assertFalse(tap("http://www.clipsite.example/premium.html"));
	}

	@Test
	public void failedPageShowsTheErrorPageUnlessStartedOffline() {
		// An error followed by the finish of the same URL makes the client load the bundled error
		// page.
		mClient.onReceivedError(mWebView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", HOST + "/view/demo/article.html");
		mClient.onPageFinished(mWebView, HOST + "/view/demo/article.html");
		assertEquals("file:///android_asset/nopage.html", lastUrl());
		mClient.onPageFinished(mWebView, "file:///android_asset/nopage.html");
		// Finishing the error page itself is logged as a "view" of that page.
		assertTrue(AppDriver.logs("GAV2").get(AppDriver.logs("GAV2").size() - 1).endsWith("view file:///android_asset/nopage.html"));

		// The flag an offline start sets (see StartupActivityTest). With it on, the same failure
		// no longer leads to the error page.
		CalbeLixParams.getInstance().mIsOfflineInvoked = true;
		mClient.onReceivedError(mWebView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", HOST + "/view/demo/article.html");
		mClient.onPageFinished(mWebView, HOST + "/view/demo/article.html");
		assertFalse(AppDriver.logs("GAV2").isEmpty());
		// The finish then calls the page's replaceYouTube, guarded by a typeof check so pages
		// without it raise no script error.
		assertEquals("javascript:if (typeof replaceYouTube !== 'undefined') {replaceYouTube()}", lastUrl());
	}

	/**
	 * A one-finger swipe: DOWN at fromX, then UP at toX 100 ms later, both at y 100.
	 */
	private void swipe(float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void swipesCallThePageByDistance() {
		// From x 300, moves of 100 either way do nothing, 101 to 200 call cancelPrev (right) or
		// cancelNext (left), and more than 200 calls goPrev or goNext. The steps below walk
		// through 400, 200, 500, 501, 100, 99 and 401.
		String before = lastUrl();
		swipe(300, 400);
		swipe(300, 200);
		assertEquals(before, lastUrl());
		swipe(300, 500);
		assertEquals("javascript:cancelPrev()", lastUrl());
		swipe(300, 501);
		assertEquals("javascript:goPrev()", lastUrl());
		swipe(300, 100);
		assertEquals("javascript:cancelNext()", lastUrl());
		swipe(300, 99);
		assertEquals("javascript:goNext()", lastUrl());
		swipe(300, 401);
		assertEquals("javascript:cancelPrev()", lastUrl());

		// a two-finger swipe calls the page once, on its first lift
		long now = SystemClock.uptimeMillis();
		mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
		mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_UP, 550, 100, 0));
		// A marker load between the two lifts: had the final UP called the page, lastUrl would be
		// a javascript URL instead of about:blank.
		mWebView.loadUrl("about:blank");
		mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 550, 100, 0));
		assertEquals("about:blank", lastUrl());
	}

	@Test
	public void backKeyGoesBackAndStaysInFullscreenVideo() {
		for (String page : new String[] { "a.html", "b.html", "c.html" }) {
			shadowOf(mWebView).pushEntryToHistory(HOST + "/view/demo/" + page);
		}
		// With history present, back goes back once and never forward.
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
		assertEquals(0, shadowOf(mWebView).getGoForwardInvocations());

		WebChromeClient chrome = shadowOf(mWebView).getWebChromeClient();
		// An array, because the lambda below may only capture an effectively final variable.
		boolean[] hidden = new boolean[1];
		View video = new View(mActivity);
		// Showing a custom view is expected to attach it to the window.
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		assertTrue(video.isAttachedToWindow());
		// In fullscreen, back is expected to call goBack and goForward once each, so the page
		// stays where it is while the video is up.
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, shadowOf(mWebView).getGoBackInvocations());
		assertEquals(1, shadowOf(mWebView).getGoForwardInvocations());

		// Hiding runs the callback given to onShowCustomView and detaches the view; after that,
		// back no longer pairs with a forward.
		chrome.onHideCustomView();
		assertTrue(hidden[0]);
		assertFalse(video.isAttachedToWindow());
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(mWebView).getGoForwardInvocations());
	}

	@Test
	public void menuOpensTheModulesRefreshesAndGoesHome() throws Exception {
		// Module titles come from the demo media's JSON, followed by the fixed Debug Info and
		// reload entries.
		assertEquals("[トップ, 記事, クリッピング, 特集, 定期購読, 本棚, Debug Info, 再読込]", AppDriver.menuTitles(mActivity).toString());

		assertTrue(select(1));
		assertEquals(HOST + "/view/demo/article.html", started().getStringExtra("url"));
		// Items 3 and 4 both lead to the purchase page for this unsubscribed user.
		assertTrue(select(3));
		assertEquals(PURCHASE_PAGE, started().getStringExtra("url"));
		assertTrue(select(4));
		assertEquals(PURCHASE_PAGE, started().getStringExtra("url"));
		// The bookshelf item returns false yet still starts BookshelfActivity.
		assertFalse(select(5));
		assertEquals(BookshelfActivity.class.getName(), started().getComponent().getClassName());

		assertTrue(select(300));
		assertEquals(1, shadowOf(mWebView).getReloadInvocations());
		assertTrue(select(100));
		assertEquals("Debug Info", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// The home item only acts once another page has finished, and then reloads the index page
		// in place.
		mClient.onPageFinished(mWebView, HOST + "/view/demo/article.html");
		mActivity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertEquals(HOST + "/view/demo/index.html", lastUrl());
	}

	@Test
	public void articleMenuSharesAndClipsThroughTheSubmenu() throws Exception {
		// After an article page finishes, the menu gains item 1000, whose submenu holds share and
		// clip.
		mClient.onPageFinished(mWebView, HOST + "/view/demo/article.html");
		Menu menu = AppDriver.optionsMenu(mActivity);
		MenuItem more = menu.findItem(1000);
		assertEquals(2, more.getSubMenu().size());
		// The parent item only opens its submenu: it returns false and starts nothing.
		assertFalse(mActivity.onOptionsItemSelected(more));
		assertNull(started());

		assertTrue(select(500));
		assertEquals("javascript:shareCurrentArticle()", lastUrl());
		assertTrue(select(400));
		// The clip label is passed to the page as a quoted JavaScript string argument.
		assertEquals("javascript:clipCurrentArticle(\"クリッピングに追加\")", lastUrl());

		// a media without a clipping module gets the same submenu for sharing alone
		MediaInfoManager.getInstance().initMediaInfo(mActivity, new JSONObject("{name: 'noclip', modules: [{title: 'トップ', type: 'top', url: 'T'}]}"));
		// Switching to a media whose modules have no clipping entry rebuilds the menu with only
		// the share entry in the submenu.
		mBridge.updateModule("{\"medianame\":\"noclip\"}");
		more = AppDriver.optionsMenu(mActivity).findItem(1000);
		assertEquals(1, more.getSubMenu().size());
		assertFalse(mActivity.onOptionsItemSelected(more));
		assertNull(started());
	}

	@Test
	public void bridgeSwitchesTheMediaAndShares() throws Exception {
		// The app type is read when the activity opens, so the setting is put before reopening.
		AppDriver.SETTINGS.put(R.string.app_type, "media");
		open();
		mBridge.updateModule("{\"medianame\":\"demo2\"}");
		assertEquals("demo2", MediaInfoManager.getInstance().getCurrentMedia());
		assertTrue(tap("calbelix:subscribe/monthly"));
		// The logged item id is the current media name, an underscore, and the plan from the link.
		assertTrue(AppDriver.logs("GAV2").get(AppDriver.logs("GAV2").size() - 1).contains("Subscription Item Page Opened / demo2_monthly"));

		mBridge.share("記事のタイトル");
		Intent share = started();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("記事のタイトル", share.getStringExtra(Intent.EXTRA_TEXT));
		// An empty text starts no share but shows a toast instead.
		mBridge.share("");
		assertEquals("Failed to get the content", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void subscriptionRestoresOnceAndKeepsReportedPurchases() throws Exception {
		// The first open is expected to restore past purchases, show this toast and mark the
		// database as initialized.
		String restoring = mActivity.getString(R.string.restoring_transactions);
		assertEquals(restoring, ShadowToast.getTextOfLatestToast());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("db_initialized", false));
		mBridge.updateModule("{\"medianame\":\"demo\"}");

		// the stand-in store leaves the user unpaid
		assertTrue(tap("calbelix:subscribe/monthly"));
		shadowOf(Looper.getMainLooper()).idle();
		PurchasedDataManager purchased = PurchasedDataManager.getInstance(mActivity);
		// Subscription state changes only when the store's purchase response arrives, as in the
		// next step.
		assertFalse(purchased.isSubscribed());

		// the store's notification of a purchase
		ResponseHandler.purchaseResponse(mActivity, Consts.PurchaseState.PURCHASED, "demo_monthly", 1000L, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(purchased.isSubscribed());
		assertEquals("javascript:show_premium()", lastUrl());

		ShadowToast.reset();
		mActivity.finish();
		// Only the in-memory set is cleared; the database keeps the purchase for the reopen to
		// read back.
		purchased.getOwnedItems().clear();
		open();
		// db_initialized is already set, so the second open does not restore again and shows no
		// toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		// The owned items are reloaded from the database in the background, with the value 1000
		// that came with the purchase, kept as a string.
		AppDriver.idleUntil(() -> "1000".equals(purchased.getOwnedItems().get("demo_monthly")));

		// An EXPIRED response removes the item from memory and from the purchase database.
		ResponseHandler.purchaseResponse(mActivity, Consts.PurchaseState.EXPIRED, "demo_monthly", 2000L, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(purchased.isSubscribed());
		assertEquals(0, new PurchaseDatabase(mActivity).queryAllPurchasedItems().getCount());
	}
}
