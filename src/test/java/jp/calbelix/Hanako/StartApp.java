/*
 * Launches the app from its launcher intent, then the activity it starts next, and prints for each
 * one its page, its book captions or its menu titles. It asserts nothing, so it fails only if a
 * step throws.
 */
package jp.calbelix.Hanako;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app as Android would, in Robolectric, against the CMS stand-in, and prints
 * what each screen shows. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(HanakoTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppDriver.startCms();
		// Robolectric has created the manifest's Application; the package manager resolves the launcher
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity startup = AppDriver.launch(launcher);
		print(startup);
		// The second screen is whatever the start opened: the index page or the bookshelf,
		// depending on the media.
		print(AppDriver.launch(AppDriver.nextStartedActivity(startup)));
	}

	private static void print(Activity activity) throws Exception {
		System.out.println("== " + activity.getClass().getSimpleName());
		if (activity instanceof IndexActivity) {
			WebView webView = activity.findViewById(R.id.web_view);
			System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
		} else if (activity instanceof BookshelfActivity) {
			GridView grid = activity.findViewById(R.id.grid);
			// The grid's adapter is set later, so the loop waits for it before counting.
			AppDriver.idleUntil(() -> grid.getAdapter() != null);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				System.out.println("book: " + ((BookAdapter) grid.getAdapter()).getItem(i).optString("caption"));
			}
		}
		System.out.println("menu: " + AppDriver.menuTitles(activity));
	}
}
