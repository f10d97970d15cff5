/*
 * Test helpers that run the app under Robolectric: they start CmsServer, clear singleton state,
 * pump the paused main looper until a condition holds, and build whatever activity an activity
 * starts. SETTINGS and the configured wrappers let a test override string resources, such as the
 * CMS host, for the Configured activities.
 */
package jp.calbelix.Hanako;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.android.internal.view.menu.MenuBuilder;

import cms.CmsServer;
import jp.calbelix.billing.PurchasedDataManager;

/**
 * Drives the app in Robolectric as Android would: the CMS stand-in, activities built from the
 * intents that the app starts, and the paused main looper.
 */
final class AppDriver {

	static void startCms() throws Exception {
		CmsServer.start(RuntimeEnvironment.getApplication().getString(R.string.cms_host));
	}

	/** Clears what the app keeps in its singletons from an earlier test of this process. */
	static void reset() {
		CalbeLixParams.getInstance().mIsOfflineInvoked = false;
		CalbeLixParams.getInstance().mIsPremium = false;
		PurchasedDataManager manager = PurchasedDataManager.getInstance(RuntimeEnvironment.getApplication());
		manager.getOwnedItems().clear();
		manager.setPurchaseItems(null);
		manager.close();
		SETTINGS.clear();
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		// 200 rounds of idle plus a 50 ms sleep make the ten seconds; the sleep lets background
		// threads, such as downloads and network requests, progress between rounds.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting on the app");
	}

	static Intent nextStartedActivity(Context context) throws Exception {
		Intent[] next = new Intent[1];
		// The one-element array carries the intent out of the lambda; getNextStartedActivity
		// consumes it, so the next call sees the following one.
		idleUntil(() -> (next[0] = shadowOf((ContextWrapper) context).getNextStartedActivity()) != null);
		return next[0];
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T launch(Intent intent) throws Exception {
		// The class comes from the intent's component, so the activity is built as the app asked,
		// with its extras; setup takes it through create, start and resume.
		Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	static Menu optionsMenu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		// Only onPrepareOptionsMenu runs, so the menu holds just what that method adds.
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	static List<String> menuTitles(Activity activity) {
		Menu menu = optionsMenu(activity);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
		}
		return titles;
	}

	/** The messages that the app logged under tag. */
	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Settings that a test gives: string resources by id. */
	static final Map<Integer, String> SETTINGS = new HashMap<>();

	/** Resources that answer SETTINGS, and base's own values otherwise. */
	static Resources configured(Resources base) {
		return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id) {
				// Only getString(int) is overridden, so getText still reads the base values.
				return SETTINGS.containsKey(id) ? SETTINGS.get(id) : super.getString(id);
			}
		};
	}

	static Context configured(Context base) {
		return new ContextWrapper(base) {
			@Override
			public Resources getResources() {
				// A new Resources is built on each call, so a change to SETTINGS shows on the next
				// lookup.
				return configured(super.getResources());
			}
		};
	}

	public static class ConfiguredStartupActivity extends StartupActivity {
		@Override
		public Resources getResources() {
			return configured(super.getResources());
		}
	}

	public static class ConfiguredBookshelfActivity extends BookshelfActivity {
		@Override
		public Resources getResources() {
			return configured(super.getResources());
		}
	}

	/** Starts the app with SETTINGS and opens the page that it starts on. */
	static IndexActivity openIndexPage() throws Exception {
		// The Configured startup activity reads SETTINGS; the activity it starts is launched as
		// named in its intent.
		Activity startup = launch(new Intent(RuntimeEnvironment.getApplication(), ConfiguredStartupActivity.class));
		return launch(nextStartedActivity(startup));
	}
}
