/*
 * Gathers static helpers shared by the screens: device checks, alert dialogs posted to the UI
 * thread that may finish the activity, a URL rewrite that tags a page with a device type, a
 * background wallpaper download and a jump to a package's store page. They share no state besides
 * the log tag.
 */
package jp.calbelix.Hanako;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 複数の画面から使う小さな処理をまとめたクラス
 */
public class Utility {

	static final String TAG = "Utility";

	// 画面サイズが large 以上ならタブレット
	static boolean isTablet(Context context) {
		// screenLayout packs several fields; the mask keeps only the size bits, whose constants
		// rise from small through xlarge, so both large and xlarge count as a tablet.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	static boolean isDev(Context context) {
		return BuildConfig.DEBUG;
	}

	// テスト用の証明書 (subject に mctest を含む) で署名されているか
	static boolean isMctestSigned(Context context) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null) {
				return false;
			}
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			// Returns true on the first certificate whose subject contains mctest; any failure
			// reading the package or parsing a certificate falls to the catch and gives false.
			for (Signature signature : signatures) {
				X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
				if (cert.getSubjectX500Principal().getName().contains("mctest")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// UIスレッド以外からも呼ばれるため、表示はUIスレッドで行う
	static void showAlert(Activity activity, String title, String message) {
		show(activity, title, message, null, false);
	}

	static void showAlertThenExit(Activity activity, String title, String message) {
		show(activity, title, message, finisher(activity), false);
	}

	static void showAlertThenExitWithCancel(Activity activity, String title, String message) {
		show(activity, title, message, finisher(activity), true);
	}

	private static DialogInterface.OnClickListener finisher(final Activity activity) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		};
	}

	private static void show(final Activity activity, final String title, final String message,
			final DialogInterface.OnClickListener onOk, final boolean withCancel) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// setCancelable(false) stops the back key and outside taps, so the dialog closes
				// only through a button; a null OK listener just dismisses, and Cancel always just
				// dismisses without finishing the activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, onOk);
				if (withCancel) {
					builder.setNegativeButton(android.R.string.cancel, null);
				}
				builder.show();
			}
		});
	}

	/**
	 * パスの拡張子の前に "_<deviceType>" を付ける。"" は "" のまま。
	 * 例: http://host/view/channels/media.html → http://host/view/channels/media_android.html
	 */
	static String urlSuffixedWithDevice(Context context, String url, String deviceType) {
		if (url.equals("")) {
			return url;
		}
		// クエリとフラグメントを除いたパスの末尾
		int end = url.replaceFirst("[?#].*$", "").length();
		int dot = url.lastIndexOf('.', end - 1);
		if (dot <= url.lastIndexOf('/', end - 1)) {
			dot = end;
		}
		return url.substring(0, dot) + "_" + deviceType + url.substring(dot);
	}

	// 画像をネットワークから取得して壁紙に設定する
	static void setWallpaper(final Activity activity, final String imageUrl) {
		// The fetch and decode run on a new thread; a failure is only logged, and the caller is
		// never told the outcome.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(imageUrl).openStream();
					try {
						WallpaperManager.getInstance(activity).setBitmap(BitmapFactory.decodeStream(in));
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Log.w(TAG, "setWallpaper failed: " + imageUrl, e);
				}
			}
		}).start();
	}

	static void jumpToPlayStore(Activity activity, String packageName) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}
}
