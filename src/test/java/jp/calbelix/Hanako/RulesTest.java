/*
 * Checks the rules behind the app's screens, without an activity of the app itself:
 * MediaInfoManager's module gate and kept JSON, PurchasedDataManager's subscription test,
 * MCConstant's device type, Utility's URL suffix and ZipUtil's extraction. media() loads one media
 * JSON and makes it current. handleModule runs the gate on a plain Activity, and opened() reads
 * the url extra of the intent that the application's shadow recorded. Premium rules read the
 * login_subscription preference, so tests set it directly through setLoginSubscription.
 */
package jp.calbelix.Hanako;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.calbelix.Hanako.util.ZipUtil;
import jp.calbelix.billing.PurchasedDataManager;

@RunWith(HanakoTestRunner.class)
public class RulesTest {

	private Application mApp;
	private MediaInfoManager mMedia = MediaInfoManager.getInstance();

	@Before
	public void setUp() {
		AppDriver.reset();
		mApp = RuntimeEnvironment.getApplication();
	}

	private void media(String json) throws Exception {
		JSONObject media = new JSONObject(json);
		mMedia.initMediaInfo(mApp, media);
		mMedia.setCurrentMedia(media.getString("name"));
	}

	private String opened() {
		return shadowOf(mApp).getNextStartedActivity().getStringExtra("url");
	}

	private boolean handleModule(int itemId) {
		return mMedia.handleModule(Robolectric.setupActivity(Activity.class), itemId);
	}

	private void setLoginSubscription(boolean subscribed) {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("login_subscription", subscribed).commit();
	}

	@Test
	public void handleModuleGatesPremiumModulesButArticlesAndBooks() throws Exception {
		// Indexes 0 to 5: a premium feature, a premium book, two purchase modules, an untyped
		// module and a link with an empty url.
		media("{name: 'rules', modules: [{type: 'feature', premium: true, url: 'F'}, {type: 'book', premium: true, url: 'B'},"
				+ " {type: 'premium', url: 'P1'}, {type: 'premium', url: 'P2'}, {title: 'untyped', url: 'U'}, {type: 'link', url: ''}]}");
		// For a non-subscriber the premium feature opens the purchase page, and of the two
		// purchase modules the later one, P2, is used.
		assertTrue(handleModule(0));
		assertEquals("P2", opened());
		// Book modules are not gated even when marked premium.
		assertTrue(handleModule(1));
		assertEquals("B", opened());
		// The untyped module and the link with an empty url are not handled and start nothing.
		assertFalse(handleModule(4));
		assertFalse(handleModule(5));
		assertNull(shadowOf(mApp).getNextStartedActivity());

		setLoginSubscription(true);
		assertTrue(handleModule(0));
		assertEquals("F", opened());
	}

	@Test
	public void mediaWithoutPremiumOrBookshelfModules() throws Exception {
		media("{name: 'bare', modules: []}");
		// Without a purchase module the purchase page is the empty string, not null.
		assertEquals("", mMedia.getPurchaseInfoPage());
		assertFalse(mMedia.isBookshelfMediaTop());
		// A bookshelf module that is not the first module does not make the media a bookshelf top.
		media("{name: 'late', modules: [{type: 'article'}, {type: 'bookshelf'}]}");
		assertFalse(mMedia.isBookshelfMediaTop());
	}

	@Test
	public void keptJsonIsRestoredOnlyWhenItParses() throws Exception {
		// Nothing has been kept yet, so loading fails.
		assertFalse(mMedia.loadMediaInfos(mApp));
		// The second entry has neither name nor indexes; keeping and reloading the array must
		// still succeed.
		mMedia.initMediaInfos(mApp, new JSONArray("[{name: 'kept', indexes: [{url: 'K'}], modules: []}, {modules: []}]"));
		mMedia.setCurrentMedia("kept");
		assertTrue(mMedia.loadMediaInfos(mApp));
		assertEquals("K", mMedia.getIndexUrlByIndex(0));
		// An index past the end of the list gives "" instead of throwing.
		assertEquals("", mMedia.getIndexUrlByIndex(1));

		// A kept object that does not parse makes the load report failure.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("jsonobject", "{broken").commit();
		assertFalse(mMedia.loadMediaInfo(mApp));
	}

	@Test
	public void subscribedByOwnedMonthlyOrYearlyItemOrByLogin() throws Exception {
		PurchasedDataManager purchased = PurchasedDataManager.getInstance(mApp);
		// An owned item counts only once it is named as the monthly or yearly item, so this is
		// still false until setPurchaseItems.
		purchased.putPurchased("m", "1");
		assertFalse(purchased.isSubscribed());
		purchased.setPurchaseItems(new JSONObject("{monthly: 'm', yearly: 'y'}"));
		assertTrue(purchased.isSubscribed());
		purchased.removePurchased("m");
		purchased.putPurchased("other", "1");
		assertFalse(purchased.isSubscribed());
		purchased.putPurchased("y", "1");
		assertTrue(purchased.isSubscribed());
		// With no item owned, the login_subscription preference alone makes the user subscribed.
		purchased.getOwnedItems().clear();
		setLoginSubscription(true);
		assertTrue(purchased.isSubscribed());
	}

	private String deviceType(String attributes) {
		AppDriver.SETTINGS.put(R.string.device_attributes, attributes);
		// The setting is put first because MCConstant reads it during init.
		MCConstant.init(AppDriver.configured(mApp));
		return MCConstant.getDeviceType();
	}

	@Test
	public void phoneDeviceType() {
		assertEquals("android", deviceType(""));
		// nativenav among the comma-separated attributes adds "_nativenav"; color adds nothing.
		assertEquals("android_nativenav", deviceType("color,nativenav"));
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletDeviceTypeWhenTabletsAreSupported() {
		assertEquals("androidtablet", deviceType(""));
		assertEquals("androidtablet_nativenav", deviceType("nativenav"));
		// A large screen gives the tablet type only while device_androidtablet allows it.
		AppDriver.SETTINGS.put(R.string.device_androidtablet, "false");
		assertEquals("android", deviceType(""));
	}

	@Test
	public void urlSuffixedWithDeviceGoesBeforeThePathsExtension() {
		assertEquals("", Utility.urlSuffixedWithDevice(mApp, "", "android"));
		// The device name goes before the extension of the last path segment: "demo.html" becomes
		// "demo_android.html".
		assertEquals("http://h/view/channels/demo_android.html", Utility.urlSuffixedWithDevice(mApp, "http://h/view/channels/demo.html", "android"));
		// Dots in the query and fragment are not treated as the extension.
		assertEquals("http://h/a_androidtablet.html?v=1.2#p.3", Utility.urlSuffixedWithDevice(mApp, "http://h/a.html?v=1.2#p.3", "androidtablet"));
		// Without an extension the suffix goes at the end, and the dot in the host is ignored.
		assertEquals("http://h.example/top_android", Utility.urlSuffixedWithDevice(mApp, "http://h.example/top", "android"));
	}

	@Test
	public void zipUtilExtractsThenNotifiesAndSurvivesAMissingZip() throws Exception {
		File dir = Files.createTempDirectory("zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "book.zip")))) {
			out.putNextEntry(new ZipEntry("index.html"));
			out.write("<p>1</p>".getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("img/"));
			// No entry exists for "img/a/", so the unzip has to create that parent folder itself.
			out.putNextEntry(new ZipEntry("img/a/cover.png"));
			out.write(new byte[] { 1, 2, 3 });
		}
		int[] notified = new int[1];
		// Arguments are the zip's file name, the folder holding it and the folder to extract into.
		ZipUtil unzipper = new ZipUtil("book.zip", dir.getPath(), dir.getPath() + "/book");
		unzipper.addObserver((src, data) -> notified[0]++);
		unzipper.unzip();
		assertEquals(1, notified[0]);
		assertEquals("<p>1</p>", new String(Files.readAllBytes(new File(dir, "book/index.html").toPath()), "UTF-8"));
		assertEquals(3, new File(dir, "book/img/a/cover.png").length());
		unzipper.deleteZipFile();
		assertFalse(new File(dir, "book.zip").exists());

		// Once the zip is deleted, a second unzip does not throw and does not notify again.
		unzipper.unzip();
		assertEquals(1, notified[0]);
	}
}
