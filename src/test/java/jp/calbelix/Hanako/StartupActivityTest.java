/*
 * Launches StartupActivity, mostly as AppDriver's ConfiguredStartupActivity, against the local CMS
 * and checks where the start leads: the activity and url extra opened, what is kept in
 * preferences, and the alerts on a refused token, an offline start, a 401 or 500 answer and a
 * viewer login. start() launches an intent and returns the intent that the launched activity
 * started next. Settings are put into AppDriver.SETTINGS before each launch so that the launch
 * sees them. failingCms points cms_host at a throwaway HttpServer, which tearDown stops.
 */
package jp.calbelix.Hanako;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.parse.PushService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.calbelix.Hanako.AppDriver.ConfiguredStartupActivity;

@RunWith(HanakoTestRunner.class)
public class StartupActivityTest {

	private static final String HOST = "http://localhost:18080";

	private Application mApp;
	private SharedPreferences mPrefs;
	/**
	 * Null unless failingCms ran in this test; stopping it in tearDown frees its port.
	 */
	private HttpServer mFailingCms;

	@Before
	public void setUp() throws Exception {
		AppDriver.startCms();
		AppDriver.reset();
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	}

	@After
	public void tearDown() {
		if (mFailingCms != null) {
			mFailingCms.stop(0);
		}
	}

	private Intent start(Intent intent) throws Exception {
		return AppDriver.nextStartedActivity(AppDriver.launch(intent));
	}

	private Intent start() throws Exception {
		return start(new Intent(mApp, ConfiguredStartupActivity.class));
	}

	private void assertOpens(Class<?> activity, String url, Intent intent) {
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("url"));
	}

	/**
	 * Alerts follow network work, so this polls instead of reading the dialog at once.
	 */
	private AlertDialog awaitAlert() throws Exception {
		AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idling runs what the button's handler posted, such as finishing or starting the next
	 * activity.
	 */
	private void clickOk(AlertDialog alert) {
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Starts a CMS that answers every request with this status and body.
	private void failingCms(int status, String body) throws Exception {
		// Port 0 lets the system pick a free port, which is read back into cms_host below.
		mFailingCms = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		mFailingCms.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		mFailingCms.start();
		AppDriver.SETTINGS.put(R.string.cms_host, "localhost:" + mFailingCms.getAddress().getPort());
	}

	@Test
	public void startOpensTheIndexPageOrTheBookshelf() throws Exception {
		// Push subscriptions are expected to be an empty channel plus "debug".
		assertEquals(new HashSet<>(Arrays.asList("", "debug")), PushService.getSubscriptions(mApp));

		Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		assertOpens(IndexActivity.class, HOST + "/view/demo/index.html", start(launcher));
		// The start keeps the media JSON and the home URL in preferences; the offline test relies
		// on them.
		assertTrue(mPrefs.getString("jsonobject", "").contains("\"name\":\"demo\""));
		assertEquals(HOST + "/view/demo/index.html", mPrefs.getString("home_url_to_cache", ""));

		// A media named "shelf" opens the bookshelf instead of a page.
		AppDriver.SETTINGS.put(R.string.media_name, "shelf");
		assertEquals(BookshelfActivity.class.getName(), start().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletStartOpensTheStream() throws Exception {
		assertOpens(IndexActivity.class, HOST + "/view/demo/stream.html", start());
	}

	@Test
	public void mediaAppStartOpensTheChannelsPage() throws Exception {
		AppDriver.SETTINGS.put(R.string.app_type, "media");
		// A media app opens the channels page, with the device suffix put before ".html".
		assertOpens(IndexActivity.class, HOST + "/view/channels/demo_android.html", start());
		assertTrue(mPrefs.getString("jsonarray", "").contains("\"name\":\"demo\""));
	}

	@Test
	public void tokenLaunchChecksTheLoginSubscriptionThenOpensTheNotifiedOrTopPage() throws Exception {
		// The token rides in the path of a calbelix URI. It is saved, set as a cookie for the CMS
		// host and, once verified, turns on login_subscription.
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("calbelix:auth_token/demo-token"), mApp, StartupActivity.class);
		assertOpens(IndexActivity.class, HOST + "/view/demo/index.html", start(launch));
		assertEquals("demo-token", mPrefs.getString("auth_token", ""));
		assertTrue(CookieManager.getInstance().getCookie("http://localhost/").contains("auth_token=demo-token"));
		assertTrue(mPrefs.getBoolean("login_subscription", false));

		mPrefs.edit().putString("notified_url", HOST + "/view/demo/article.html").commit();
		// A kept notified_url wins over the top page, gains the device suffix and is then cleared
		// to "".
		assertOpens(IndexActivity.class, HOST + "/view/demo/article_android.html", start());
		assertEquals("", mPrefs.getString("notified_url", null));
	}

	@Test
	public void refusedTokenEndsTheLoginSubscription() throws Exception {
		mPrefs.edit().putString("auth_token", "expired").putBoolean("login_subscription", true).commit();
		StartupActivity activity = AppDriver.launch(new Intent(mApp, ConfiguredStartupActivity.class));
		AlertDialog alert = awaitAlert();
		// The refusal clears login_subscription before the user answers.
		assertFalse(mPrefs.getBoolean("login_subscription", true));
		// the start waits on the question
		assertFalse(activity.isFinishing());
		clickOk(alert);
		// the latest first: the index page, then the login page in the browser
		assertOpens(IndexActivity.class, HOST + "/view/demo/index.html", shadowOf(mApp).getNextStartedActivity());
		assertEquals(Uri.parse(HOST + "/view/login.html"), shadowOf(mApp).getNextStartedActivity().getData());
	}

	@Test
	public void offlineStartOpensTheCachedPageFromTheKeptJson() throws Exception {
		start();
		// The reserved .invalid domain never resolves, so this start is offline while the JSON
		// from the first start is still kept.
		AppDriver.SETTINGS.put(R.string.cms_host, "cms.invalid");
		assertOpens(IndexActivity.class, HOST + "/view/demo/index.html", start());
		assertTrue(CalbeLixParams.getInstance().mIsOfflineInvoked);
	}

	@Test
	public void offlineFirstStartAlertsAndExits() throws Exception {
		// With no kept JSON an offline start cannot open anything, so it alerts and finishes on
		// OK.
		AppDriver.SETTINGS.put(R.string.cms_host, "cms.invalid");
		StartupActivity activity = AppDriver.launch(new Intent(mApp, ConfiguredStartupActivity.class));
		AlertDialog alert = awaitAlert();
		assertEquals(mApp.getString(R.string.network_error_start), shadowOf(alert).getMessage());
		clickOk(alert);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unauthorizedStartOpensTheLoginUrl() throws Exception {
		// A 401 whose body names loginUrl makes the start open that URL.
		failingCms(401, "{\"loginUrl\": \"http://cms.example/login\"}");
		StartupActivity activity = AppDriver.launch(new Intent(mApp, ConfiguredStartupActivity.class));
		// The CMS answer arrives later, so started intents are polled until the login URL shows
		// up.
		AppDriver.idleUntil(() -> {
			Intent started = shadowOf(activity).getNextStartedActivity();
			return started != null && Uri.parse("http://cms.example/login").equals(started.getData());
		});
	}

	@Test
	public void serverErrorAlertsAndExits() throws Exception {
		failingCms(500, "");
		StartupActivity activity = AppDriver.launch(new Intent(mApp, ConfiguredStartupActivity.class));
		AlertDialog alert = awaitAlert();
		assertEquals(mApp.getString(R.string.server_error), shadowOf(alert).getMessage());
		clickOk(alert);
		assertTrue(activity.isFinishing());
	}

	// The viewer's login dialog, filled with the saved media id and the given password, sent.
	private Dialog login(String password) throws Exception {
		mPrefs.edit().putString("media_id", "demo2").commit();
		AppDriver.SETTINGS.put(R.string.viewer, "true");
		AppDriver.launch(new Intent(mApp, ConfiguredStartupActivity.class));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("demo2", ((EditText) dialog.findViewById(R.id.mediaId)).getText().toString());
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.findViewById(R.id.login_button).performClick();
		return dialog;
	}

	@Test
	public void viewerLoginOpensThatMediasPreviewAndLogsOut() throws Exception {
		login("preview-pass");
		Intent index = AppDriver.nextStartedActivity(mApp);
		// A successful login opens that media's index page instead of the configured media's, and
		// keeps the password.
		assertOpens(IndexActivity.class, HOST + "/view/demo2/index.html", index);
		assertEquals("preview-pass", mPrefs.getString("password", ""));

		IndexActivity activity = AppDriver.launch(index);
		Menu menu = AppDriver.optionsMenu(activity);
		// Item 200 logs out: after the confirmation is accepted, the activity finishes.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(200)));
		clickOk(awaitAlert());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedViewerLoginAlerts() throws Exception {
		Dialog dialog = login("wrong");
		assertEquals(mApp.getString(R.string.authentication_failed), shadowOf(awaitAlert()).getMessage());
		// After a refused login the dialog stays open so the user can try again.
		assertTrue(dialog.isShowing());
	}
}
