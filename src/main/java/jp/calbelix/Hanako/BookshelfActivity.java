/*
 * Shows a grid of books from a bookshelf JSON fetched from the CMS host, and keeps the last good
 * response in default shared preferences so it can be shown when the network fails. A tap opens an
 * extracted snapshot, offers a download, or offers to cancel one in progress, chosen by the cell's
 * progress bar visibility and whether the book's folder exists; a long press offers deletion. Each
 * download is a DownloadTask keyed by archive URL in mTaskMap; its thread polls DownloadManager,
 * then unzips, and update() deletes the zip once ZipUtil notifies. onPause cancels every running
 * task.
 */
package jp.calbelix.Hanako;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import jp.calbelix.Hanako.util.FileUtil;
import jp.calbelix.Hanako.util.ZipUtil;
import jp.calbelix.billing.PurchasedDataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ブックシェルフを表示するActivity
 *
 */
public class BookshelfActivity extends Activity implements Observer {
	
	protected static final String TAG = "Bookshelf";
	
	/**
	 * Keyed by archive URL; a concurrent map because polling threads remove entries while the UI
	 * thread adds and iterates.
	 */
	private Map<String, DownloadTask> mTaskMap = new ConcurrentHashMap<String, DownloadTask>();
	
	private NetworkImageView mHeaderImage;
	private ImageLoader mImageLoader;
	private RequestQueue mQueue;
	private GridView mGridView;
	private DownloadManager mDownloadManager;
	
	/**
	 * The activity itself, package-visible so dialogs, worker threads (via runOnUiThread) and the
	 * helper runnables can reach it.
	 */
	Activity mContext;
	
	/**
	 * App-specific external Downloads directory plus "/snapshot"; zips are downloaded here and
	 * each is extracted into a sibling folder named after it without its extension.
	 */
	private String mSnapshotPath;
	public static final String DIR_NAME_SNAPSHOT = "snapshot";
    
	// columncount: 列数
	private static final int COLUMN_COUNT_PHONE = 2;
	private static final int COLUMN_COUNT_TABLET = 3;
	private int mColumnCount;

	private static final int ID_MENU_DEBUG_INFO = 100;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookshelf);
		
		mContext = this;
		
		String cmsHost = getResources().getString(R.string.cms_host);
		String mediaName = getResources().getString(R.string.media_name);
		String url = "http://" + cmsHost + "/api/" + mediaName + "/v2/bookshelf_" + MCConstant.getDeviceType() + ".json";
		Log.v(TAG, "snap shot json = " + url);
			
		mSnapshotPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + DIR_NAME_SNAPSHOT;
		
		// set the header image
		mHeaderImage = (NetworkImageView) findViewById(R.id.image_header);
        mQueue = Volley.newRequestQueue(this);
        mImageLoader = new ImageLoader(mQueue, new BitmapLruCache());
        
        // initialize the download manager
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        
        // grid view
        mGridView = (GridView) findViewById(R.id.grid);
        
        // orientation and view form
        String deviceType = MCConstant.getDeviceType();
		// Landscape only when the tablet orientation setting is "landscape" and the device is one
		// of the two tablet types; every other case is portrait.
		if ("landscape".equals(MCConstant.mTabletOrientation) &&
				(MCConstant.DEVICE_TYPE_TABLET.equals(deviceType) || MCConstant.DEVICE_TYPE_TABLET_NATIVENAV.equals(deviceType))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
    
		if (MCConstant.DEVICE_TYPE_TABLET.equals(deviceType) || MCConstant.DEVICE_TYPE_TABLET_NATIVENAV.equals(deviceType)) {
			mColumnCount = COLUMN_COUNT_TABLET;
		} else {
			mColumnCount = COLUMN_COUNT_PHONE;
		}

	    downloadSnapShots(url);
	}
	
	/**
	 * On success the JSON is stored under "bookshelf.json" and shown as online; on failure the
	 * stored copy is shown as offline, or, when none exists, an error alert ends the screen. The
	 * online flag decides later whether download and cancel dialogs may open.
	 */
	private void downloadSnapShots(String url) {
		JsonObjectRequest request = new JsonObjectRequest(Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					
					public void onResponse(JSONObject jsonRoot) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BookshelfActivity.this);
						sp.edit().putString("bookshelf.json", jsonRoot.toString()).commit();
						showBookshelf(jsonRoot, true);
					}
				},
				new Response.ErrorListener() {
					
					public void onErrorResponse(VolleyError error) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BookshelfActivity.this);
						String jsonStr = sp.getString("bookshelf.json", null);
						if (null == jsonStr) {
							String title = getString(R.string.error);
							String message = getString(R.string.network_error_start);
							// Nothing has ever been cached, so there is no bookshelf to fall back
							// on.
							Utility.showAlertThenExit(mContext, title, message);
						} else {
							try {
								JSONObject jsonRoot = new JSONObject(jsonStr);
								showBookshelf(jsonRoot, false);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});

		mQueue.add(request);
	}
	
	/**
	 * A missing headerLogoUrl or books key aborts the whole method before the adapter is set,
	 * leaving the grid empty.
	 */
	private void showBookshelf(JSONObject jsonRoot, final boolean isOnline) {
		try {
			String imageUrl = jsonRoot.getString("headerLogoUrl");
			mHeaderImage.setImageUrl(imageUrl, mImageLoader);
			final JSONArray books = jsonRoot.getJSONArray("books");
			
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (int i=0; i<books.length(); i++) {
				items.add(books.getJSONObject(i));
			}
			
			final BookAdapter adapter = new BookAdapter(this, items, R.layout.bookshelf_item, mSnapshotPath, mImageLoader);
			
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final BookAdapter adapter = (BookAdapter) parent.getAdapter();
					JSONObject item = adapter.getItem(position);
					String url = null;
					try {
						url = item.getString("archiveUrl");
					} catch (JSONException e1) {
					}

					String dirName = FileUtil.getExtensionRemoved(Uri.parse(url).getLastPathSegment());
					final File f = new File(mSnapshotPath, dirName);
					
					// A visible progress bar means DownloadTask is downloading this cell's book;
					// offline, the tap does nothing.
					if (view.findViewById(R.id.progress_download).getVisibility() != View.GONE) {
						if (isOnline) {
							showCancelDialog(f, url);
						}
					} else if (f.exists() && f.isDirectory()) {
						openSnapShot(f);
					} else if (view.findViewById(R.id.progress_download).getVisibility() == View.GONE) {
						if (isOnline) {
							showDownloadDialog(view, url);
						} else {
							showOfflineDialog();
						}
					}
				}
			});
			
			mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					final BookAdapter adapter = (BookAdapter) parent.getAdapter();
					JSONObject item = adapter.getItem(position);
					String url = "";
					try {
						url = item.getString("archiveUrl");
					} catch (JSONException e) {
					}
					
					String dirName = FileUtil.getExtensionRemoved(Uri.parse(url).getLastPathSegment());
					final File f = new File(mSnapshotPath, dirName);
					
					// Deletion is offered only when the book is extracted and no download is
					// running; returning true stops a normal click from firing as well.
					if (view.findViewById(R.id.progress_download).getVisibility() == View.GONE && f.exists()) {
						showDeleteDialog(parent, view, f);
					}
					return true;
				}
			});
			
			mGridView.setAdapter(adapter);
			mGridView.setNumColumns(mColumnCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void openSnapShot(File f) {
		Intent i = new Intent(this, IndexActivity.class);
		i.putExtra(IndexActivity.EXTRA_KEY_URL, "file://" + f.getPath() + "/index.html");
		startActivity(i);
	}
	
	/**
	 * The positive button deletes this book's folder; the neutral button deletes its parent, the
	 * whole snapshot directory with every book. Deletion runs on a background thread, then
	 * notifyDataSetChanged on the UI thread makes getView recompute the download marks.
	 */
	private void showDeleteDialog(final AdapterView<?> parent, final View view, final File file) {
		new AlertDialog.Builder(mContext)
				.setMessage(R.string.msg_delete_snapshot)
				.setCancelable(true)
				.setPositiveButton(R.string.label_delete_selected,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new Thread(new Runnable() {
									public void run() {
										FileUtil.deleteRecursive(file);
										mContext.runOnUiThread(new Runnable() {
											public void run() {
												BookAdapter adapter = (BookAdapter) parent.getAdapter();
												adapter.notifyDataSetChanged();
												Toast.makeText(mContext, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
											}
										});
									}
								}).start();
							}
						})
				.setNeutralButton(R.string.label_delete_all_snapshot,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new Thread(new Runnable() {
									public void run() {
										FileUtil.deleteRecursive(file.getParentFile());
										mContext.runOnUiThread(new Runnable() {
											public void run() {
												BookAdapter adapter = (BookAdapter) parent.getAdapter();
												adapter.notifyDataSetChanged();
												Toast.makeText(mContext, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
											}
										});
									}
								}).start();
							}})
				.setNegativeButton(android.R.string.cancel, null)
				.create()
				.show();
	}
	
	/**
	 * "Yes" only closes this dialog; "Cancel" opens the cancel confirmation through
	 * CancelDownloadListener.
	 */
	private void showDownloadingDialog(final View view, final File file, final String url) {
		new AlertDialog.Builder(mContext)
			.setTitle(R.string.label_downloading)
			.setMessage(R.string.msg_downloading)
			.setCancelable(true)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.label_cancel, new CancelDownloadListener(this, file, url))
			.create()
			.show();
	}
	
	/*
	 * Asks whether to cancel; on yes, deletes the files and stops the download.
	 */
	final void showCancelDialog(final File file, final String url) {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.label_cancel_download)
				.setMessage(R.string.msg_cancel_download)
				.setCancelable(true)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						// The task is absent once its thread has finished, so only a running
						// download is cancelled; its polling thread then ends, hides the progress
						// bar and removes the map entry.
						FileUtil.deleteRecursive(file);
						DownloadTask task = mTaskMap.get(url);
						if (null != task) {
							task.cancelDownload();
						}
					}
				})
				.setNegativeButton(R.string.no, null)
				.create()
				.show();
	}

	private void showDownloadDialog(final View view, final String url) {
		new AlertDialog.Builder(mContext)
				.setMessage(R.string.msg_start_download)
				.setCancelable(true)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						Log.v(TAG, "Download " + url);
						// The task is stored under its URL only after download() has started its
						// polling thread.
						DownloadTask task = new DownloadTask();
						task.download(url, view);
						mTaskMap.put(url, task);
					}
				})
				.setNegativeButton(R.string.no, null)
				.create()
				.show();
	}
	
	private void showOfflineDialog() {
		new AlertDialog.Builder(mContext)
			.setMessage(R.string.network_error_download)
			.setCancelable(true)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create()
			.show();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		// Removal through the iterator is allowed on a ConcurrentHashMap view; onResume restarts
		// nothing.
		Iterator<Map.Entry<String, DownloadTask>> ite = mTaskMap.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry<String, DownloadTask> e = ite.next();
			e.getValue().cancelDownload();
			ite.remove();
		}
	}
		
	/**
	 * One download of one archive; id is the DownloadManager id, and downloading is volatile
	 * because cancelDownload writes it on the UI thread while the polling thread reads it.
	 */
	class DownloadTask {
		long id;
		volatile boolean downloading;
		
		private DownloadTask() {
		}
		
		void cancelDownload() {
			mDownloadManager.remove(id);
			downloading = false;
		}
		
		synchronized void download(final String url, final View view) {
			final Uri uri = Uri.parse(url);
			Request request = new Request(uri);
			// The zip lands at snapshot/<last segment>, for example snapshot/book1.zip inside
			// mSnapshotPath, where ZipUtil is later pointed at it by that name.
			request.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, DIR_NAME_SNAPSHOT + "/" + uri.getLastPathSegment());
			request.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);
			final ProgressBar pb = (ProgressBar)view.findViewById(R.id.progress_download);
			pb.setVisibility(View.VISIBLE);
			pb.setProgress(0);
			final TextView tv = (TextView) view.findViewById(R.id.text_caption);
			id = mDownloadManager.enqueue(request);
			new Thread(new Runnable() {
				public void run() {
					boolean completed = false;
					downloading = true;
					// Polls the download status every 300 ms until it succeeds, fails or is
					// cancelled.
					while (downloading) {
						Query q = new Query();
						q.setFilterById(id);
						Cursor c = mDownloadManager.query(q);
						c.moveToFirst();
						// An empty cursor means the download entry is gone, for example removed by
						// cancelDownload, so polling stops without completing.
						if (c.getCount() > 0) {
							int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
							if (status == DownloadManager.STATUS_SUCCESSFUL) {
								downloading = false;
								completed = true;
							} else if (status == DownloadManager.STATUS_FAILED) {
								downloading = false;
							} else {
								int bytes_downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
								int bytes_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
								Log.v(TAG, "progress = " + bytes_downloaded + " / " + bytes_total);
								// Integer percent, for example 512000 of 2048000 bytes gives 25.
								pb.setProgress(bytes_downloaded*100/bytes_total);
							}
						} else {
							c.close();
							break;
						}
						c.close();
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					final boolean c = completed;
					if (c) {
						// The unzipper gets the zip name, the snapshot directory and the target
						// folder mSnapshotPath/book1; the activity observes it so update() can
						// delete the zip. unzip is called on this worker thread before the UI
						// update is posted.
						ZipUtil unzipper = new ZipUtil(uri.getLastPathSegment(), mSnapshotPath, mSnapshotPath + "/" + FileUtil.getExtensionRemoved(uri.getLastPathSegment()));
						unzipper.addObserver(BookshelfActivity.this);
						unzipper.unzip();
					}
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							if (c) {
								Toast.makeText(mContext, R.string.msg_complete_download, Toast.LENGTH_SHORT).show();
								tv.setCompoundDrawables(null, null, null, null);
							}
							pb.setVisibility(View.GONE);
						}
					});
					
					// Removed on success, failure and cancel alike, so the map holds only running
					// downloads.
					mTaskMap.remove(url);
				}
			}).start();
		}
	}
	
	/**
	 * Only ZipUtil instances register this activity as an observer in this class, so the cast
	 * matches them.
	 */
	@Override
	public void update(Observable src, Object data) {
		ZipUtil unzipper = (ZipUtil) src;
		unzipper.deleteZipFile();
	}
	
	/**
	 * Volley bitmap cache measured in kilobytes, so sizeOf and the constructor's capacity must use
	 * the same unit.
	 */
	public static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
		
		public static int getDefaultLruCacheSize() {
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			// For example, a 64 MB heap limit gives 65536 KB, so the cache holds up to 8192 KB.
			final int cacheSize = maxMemory/8;
			return cacheSize;
		}
		
		public BitmapLruCache() {
			this(getDefaultLruCacheSize());
		}
		
	    public BitmapLruCache(int sizeInKiloBytes) {
	        super(sizeInKiloBytes);
	    }
		 
	    @Override
	    protected int sizeOf(String key, Bitmap value) {
	        // For example, a 400x600 ARGB_8888 bitmap has 1600 row bytes, giving 1600*600/1024 =
	        // 937 KB.
	        return (value.getRowBytes() * value.getHeight()) / 1024;
	    }
		 
	    public Bitmap getBitmap(String url) {
	        return get(url);
	    }

	    public void putBitmap(String url, Bitmap bitmap) {
	        put(url, bitmap);
	    }
	}
	
	
	/*
	 * メニューの処理。各モジュールからの項目追加とデバッグ用の追加
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt every time, and each module item's id is its index, which
		// onOptionsItemSelected passes to handleModule.
		menu.clear();
		int id = 1;
		
		// add menu items from the modules.
		List<CalbeLixModule> modules = MediaInfoManager.getInstance().getModules();
		if (null != modules) {
			for (int i = 0; i < modules.size(); i++) {
				CalbeLixModule module = modules.get(i);
				if (null != module) {
					String title = module.getTitle();
					String icon = module.getIconResourceName();
					MenuItem item = menu.add(Menu.NONE, i, i, title);
					if (null != icon) {
						item.setIcon(getResources().getIdentifier(icon, "drawable", getPackageName()));
					}
				}
				// Counts every slot, null modules included, so the debug item sorts after all
				// module items.
				id++;
			}
		}
		
		// add debug menu
		if (Utility.isDev(this) || Utility.isMctestSigned(this)) {
			menu.add(Menu.NONE, ID_MENU_DEBUG_INFO, id, "Debug Info");
			id++;
		}
		// True only when at least one slot was counted, which lets the menu show.
		return (id > 1);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Log.v(TAG, "id = " + id);
		boolean ret = false;
		
		switch (id) {
		case ID_MENU_DEBUG_INFO:	// for debug
			StringBuilder sb = new StringBuilder();
			
			try {
				PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName() , 0);
				String version = pkg.versionName;
				sb.append("Version: " + version);
				// Shows the app version name and the purchased items.
				sb.append("\nOwned Items: " + PurchasedDataManager.getInstance(this).getOwnedItems().toString());
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			Utility.showAlert(this, "Debug Info", sb.toString());
			ret = true;
			break;
		default:
			// Any other id is a module index from onPrepareOptionsMenu.
			ret = MediaInfoManager.getInstance().handleModule(this, id);
			break;
		}

		return ret;
	}

}
