/*
 * Tests the bookshelf screen under HanakoTestRunner, with CmsServer serving a two-book shelf: the
 * grid, a snapshot download through a DownloadManager shadow that really fetches the file, unzip,
 * open and delete, failed and cancelled downloads, covers on recycled rows, and the offline shelf.
 * setUp runs the startup activity first so the app has loaded its media, and tests open the
 * Configured activity so that SETTINGS can point the CMS host elsewhere.
 */
package jp.calbelix.Hanako;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

import jp.calbelix.Hanako.AppDriver.ConfiguredBookshelfActivity;

@RunWith(HanakoTestRunner.class)
@Config(shadows = BookshelfActivityTest.HostDownloadManager.class)
public class BookshelfActivityTest {

	/**
	 * DownloadManager that does the host's part: it fetches the file to where the request points
	 * and reports sStatus.
	 */
	@Implements(DownloadManager.class)
	public static class HostDownloadManager extends ShadowDownloadManager {
		/**
		 * Status that every later download reports; setUp sets it to successful, and tests change
		 * it before tapping.
		 */
		static int sStatus;

		@Implementation
		@Override
		protected long enqueue(DownloadManager.Request request) {
			// super.enqueue records the request and gives its id; the copy is synchronous, so the
			// file is on disk when enqueue returns and only the status decides what the app sees.
			long id = super.enqueue(request);
			ShadowRequest shadow = Shadow.extract(request);
			File destination = new File(shadow.getDestination().getPath());
			destination.getParentFile().mkdirs();
			try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
				Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				// A fetch failure fails the test at once instead of showing up as a failed
				// download.
				throw new AssertionError(e);
			}
			shadow.setStatus(sStatus);
			shadow.setTotalSize(destination.length());
			return id;
		}

		// as on a device, the total size can be read with getInt too
		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			return new CursorWrapper(super.query(query)) {
				@Override
				public int getInt(int column) {
					// Only the total-size column is narrowed to int; the test files are far below
					// Integer.MAX_VALUE bytes.
					return column == getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES) ? (int) getLong(column) : super.getInt(column);
				}
			};
		}
	}

	private Activity mActivity;
	private GridView mGrid;

	@Before
	public void setUp() throws Exception {
		AppDriver.startCms();
		AppDriver.reset();
		HostDownloadManager.sStatus = DownloadManager.STATUS_SUCCESSFUL;
		// the start loads the media, whose bookshelf module opens the shelf
		AppDriver.nextStartedActivity(AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class)));
	}

	private void open() throws Exception {
		mActivity = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ConfiguredBookshelfActivity.class));
		mGrid = mActivity.findViewById(R.id.grid);
		// Two children means both books of the shelf are laid out.
		AppDriver.idleUntil(() -> mGrid.getChildCount() == 2);
	}

	private View item(int position) {
		return mGrid.getChildAt(position);
	}

	private void tap(int position) {
		// performItemClick runs the grid's OnItemClickListener, as a tap on that row would.
		mGrid.performItemClick(item(position), position, position);
	}

	private void awaitDownloadEnd(int position) throws Exception {
		// The progress bar goes GONE on any end of a download, whether success, failure or cancel,
		// so the tests use this for all three.
		AppDriver.idleUntil(() -> item(position).findViewById(R.id.progress_download).getVisibility() == View.GONE);
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(int button) {
		dialog().getButton(button).performClick();
		// Idling runs what the click posted to the main looper, such as the start of a download or
		// the next dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File snapshot(String name) {
		// snapshot("") names the snapshot folder itself.
		return new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "snapshot/" + name);
	}

	@Test
	public void gridShowsTheCoversAndCaptionsWithADownloadMark() throws Exception {
		open();
		TextView caption = item(0).findViewById(R.id.text_caption);
		assertEquals("創刊号", caption.getText().toString());
		assertEquals("第2号", ((TextView) item(1).findViewById(R.id.text_caption)).getText().toString());
		// Index 0 is the left compound drawable, which is the download mark beside the caption.
		assertTrue(caption.getCompoundDrawables()[0] != null);
		// The shelf JSON is kept in the default preferences under bookshelf.json, which the
		// offline test reads back.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(mActivity).getString("bookshelf.json", "").contains("創刊号"));
	}

	@Test
	public void snapshotDownloadsUnzipsOpensAndIsDeleted() throws Exception {
		open();
		tap(0);
		assertEquals(mActivity.getString(R.string.msg_start_download), shadowOf(dialog()).getMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		awaitDownloadEnd(0);
		assertEquals(mActivity.getString(R.string.msg_complete_download), ShadowToast.getTextOfLatestToast());
		assertTrue(snapshot("book1/index.html").isFile());
		assertFalse(snapshot("book1.zip").exists());

		// A second tap on a downloaded book does not ask again; it opens the book's index.html in
		// IndexActivity through a file URL.
		tap(0);
		Intent open = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("file://" + snapshot("book1/index.html").getPath(), open.getStringExtra("url"));

		// The positive button of the long-press dialog deletes only this book's folder and keeps
		// the snapshot folder itself.
		mGrid.getOnItemLongClickListener().onItemLongClick(mGrid, item(0), 0, 0);
		click(AlertDialog.BUTTON_POSITIVE);
		AppDriver.idleUntil(() -> mActivity.getString(R.string.msg_deleted).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(snapshot("book1").exists());
		assertTrue(snapshot("").isDirectory());

		// With only book2 on disk, the neutral button removes the whole snapshot folder.
		snapshot("book2").mkdirs();
		mGrid.getOnItemLongClickListener().onItemLongClick(mGrid, item(1), 1, 1);
		click(AlertDialog.BUTTON_NEUTRAL);
		AppDriver.idleUntil(() -> !snapshot("").exists());
	}

	@Test
	public void failedOrCancelledDownloadEndsUnzippingNothing() throws Exception {
		open();
		// Set after open so the shelf loads normally; the failed download still ends the progress
		// and leaves no folder.
		HostDownloadManager.sStatus = DownloadManager.STATUS_FAILED;
		tap(0);
		click(AlertDialog.BUTTON_POSITIVE);
		awaitDownloadEnd(0);
		assertFalse(snapshot("book1").exists());

		// RUNNING never finishes, so the second tap finds the download in progress and offers to
		// cancel; confirming ends it with no unzip.
		HostDownloadManager.sStatus = DownloadManager.STATUS_RUNNING;
		tap(1);
		click(AlertDialog.BUTTON_POSITIVE);
		tap(1);
		assertEquals(mActivity.getString(R.string.msg_cancel_download), shadowOf(dialog()).getMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		awaitDownloadEnd(1);
		assertFalse(snapshot("book2").exists());
	}

	private static Bitmap cover(View row) {
		Drawable drawable = ((ImageView) row.findViewById(R.id.image_cover)).getDrawable();
		return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
	}

	@Test
	public void recycledRowShowsOnlyItsOwnCover() throws Exception {
		// the queue never starts: arrive() brings each requested cover, as a late network would
		List<String> keys = new ArrayList<>();
		// NoCache and an unstarted queue keep requests off the network; keys records each cache
		// key in request order, so arrive can answer request 0 or 1.
		var loader = new ImageLoader(new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack())), new BookshelfActivity.BitmapLruCache()) {
			@Override
			protected Request<Bitmap> makeImageRequest(String url, int maxWidth, int maxHeight, String cacheKey) {
				keys.add(cacheKey);
				return super.makeImageRequest(url, maxWidth, maxHeight, cacheKey);
			}

			void arrive(int request, Bitmap bitmap) {
				// onGetImageSuccess is ImageLoader's own delivery path, so the bitmap reaches the
				// row as a real response would; idling for a second runs any delayed delivery.
				onGetImageSuccess(keys.get(request), bitmap);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
		};
		List<JSONObject> books = new ArrayList<>();
		for (String name : new String[] { "book1", "book2" }) {
			books.add(new JSONObject().put("caption", name).put("archiveUrl", "http://cms.example/" + name + ".zip")
					.put("coverImage", new JSONObject().put("url", "http://cms.example/" + name + ".png")));
		}
		Context context = RuntimeEnvironment.getApplication();
		BookAdapter adapter = new BookAdapter(context, books, R.layout.bookshelf_item, context.getFilesDir().getPath(), loader);
		// The 2x3 and 3x2 bitmaps are distinct objects, so assertSame tells which response the row
		// shows.
		Bitmap first = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
		View row = adapter.getView(0, null, null);
		loader.arrive(0, first);
		assertSame(first, cover(row));

		// the row goes to book2 before its cover comes, then back to book1
		adapter.getView(1, row, null);
		// Moving the row to book2 clears the old cover at once.
		assertNull(cover(row));
		adapter.getView(0, row, null);
		// book1's cover is shown again, then book2's late cover arrives and must not replace it.
		loader.arrive(1, Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888));
		assertSame(first, cover(row));
	}

	@Test
	public void offlineShelfShowsTheKeptJsonAndRefusesDownloads() throws Exception {
		// The first open keeps the shelf JSON; reopening with an unreachable host shows the shelf
		// from that kept copy.
		open();
		mActivity.finish();
		AppDriver.SETTINGS.put(R.string.cms_host, "cms.invalid");
		open();
		// Offline, the tap gives a network error in place of the download prompt and starts
		// nothing.
		tap(1);
		assertEquals(mActivity.getString(R.string.network_error_download), shadowOf(dialog()).getMessage());
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void offlineShelfWithNothingKeptAlertsAndExits() throws Exception {
		// Opening straight away with an unreachable host and no kept shelf shows the start error,
		// whose OK finishes the activity.
		AppDriver.SETTINGS.put(R.string.cms_host, "cms.invalid");
		mActivity = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ConfiguredBookshelfActivity.class));
		AppDriver.idleUntil(() -> dialog() != null);
		assertEquals(mActivity.getString(R.string.network_error_start), shadowOf(dialog()).getMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(mActivity.isFinishing());
	}
}
