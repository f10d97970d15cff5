/*
 * Checks that TestFlightHelper and GoogleAnalyticsHelper write the expected log lines, read back
 * through AppDriver.logs. Also checks that the requests of ForceCacheableImageRequestFactory fetch
 * from CmsServer and leave a cache entry with the factory's lifetimes.
 */
package jp.calbelix.Hanako;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HanakoTestRunner.class)
public class HelpersTest {

	@Test
	public void testFlightAndAnalyticsHelpersReportToTheirServices() {
		CalbeLixApplication app = (CalbeLixApplication) RuntimeEnvironment.getApplication();
		TestFlightHelper.init(app);
		TestFlightHelper.checkPoint("bookshelf");
		TestFlightHelper.log("opened");
		// The list fixes order as well as content: init's takeOff with the package name, then the
		// checkpoint, then the plain log.
		assertEquals("[takeOff jp.calbelix.Hanako, checkpoint bookshelf, opened]", AppDriver.logs("TestFlight").toString());

		MediaInfoManager.getInstance().setCurrentMedia("demo");
		GoogleAnalyticsHelper analytics = new GoogleAnalyticsHelper();
		analytics.init(app);
		analytics.trackView("http://h/a.html");
		analytics.sendEvent("Share", "a.html");
		analytics.stop();
		// This view is tracked after stop and is absent from the expected logs, so nothing is
		// reported once the helper is stopped; the event line carries the media name set above.
		analytics.trackView("http://h/b.html");
		assertEquals("[UA-00000000-1 new session view http://h/a.html, UA-00000000-1 event demo / Share / a.html / -1, UA-00000000-1 closed]",
				AppDriver.logs("GAV2").toString());
	}

	@Test
	public void imageRequestsAreCachedForTheFactorysDurations() throws Exception {
		AppDriver.startCms();
		CalbeLixApplication app = (CalbeLixApplication) RuntimeEnvironment.getApplication();
		Bitmap[] image = new Bitmap[1];
		Request<?> request = new ForceCacheableImageRequestFactory(app, 60000L, 3600000L)
				.getImageRequest("http://" + app.getString(R.string.cms_host) + "/images/cover1.png", bitmap -> image[0] = bitmap, 0, 0, Bitmap.Config.ARGB_8888, null);
		RequestQueue queue = Volley.newRequestQueue(app);
		// before and after bracket the request, so each lifetime must lie within its duration
		// added to that window, for example softTtl between before+60000 and after+60000.
		long before = System.currentTimeMillis();
		queue.add(request);
		AppDriver.idleUntil(() -> image[0] != null);
		assertEquals(60, image[0].getWidth());

		Cache.Entry entry = queue.getCache().get(request.getCacheKey());
		long after = System.currentTimeMillis();
		assertTrue(entry.softTtl >= before + 60000L && entry.softTtl <= after + 60000L);
		assertTrue(entry.ttl >= before + 3600000L && entry.ttl <= after + 3600000L);
	}
}
