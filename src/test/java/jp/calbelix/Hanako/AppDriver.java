package jp.calbelix.Hanako;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.fakes.RoboMenu;

import cms.CmsServer;

/**
 * Drives the app in Robolectric as Android would: the CMS stand-in, activities built from the
 * intents that the app starts, and the paused main looper.
 */
final class AppDriver {

	static void startCms() throws Exception {
		CmsServer.start(RuntimeEnvironment.getApplication().getString(R.string.cms_host));
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting on the app");
	}

	static Intent nextStartedActivity(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T launch(Intent intent) throws Exception {
		Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	static Menu optionsMenu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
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

	/** StartupActivity whose resources answer the settings that a test puts in SETTINGS. */
	public static class ConfiguredStartupActivity extends StartupActivity {
		static final Map<Integer, String> SETTINGS = new HashMap<>();
		private Resources mResources;

		@Override
		public Resources getResources() {
			if (mResources == null) {
				Resources base = super.getResources();
				mResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String getString(int id) {
						return SETTINGS.containsKey(id) ? SETTINGS.get(id) : super.getString(id);
					}
				};
			}
			return mResources;
		}
	}
}
