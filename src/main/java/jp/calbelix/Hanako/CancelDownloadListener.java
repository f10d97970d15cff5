/*
 * Dialog button handler that holds one book's folder and archive URL and, when clicked, opens the
 * activity's cancel-confirmation dialog for that download. DeleteSnapshotRunnable also reads its
 * activity and file.
 */
package jp.calbelix.Hanako;

import android.content.DialogInterface;
import android.widget.AdapterView;

import java.io.File;

class CancelDownloadListener implements DialogInterface.OnClickListener {
	final BookshelfActivity activity;
	final File file;
	final String url;
	AdapterView<?> parent;
	
	CancelDownloadListener(BookshelfActivity activity, File file, String url) {
		this.activity = activity;
		this.file = file;
		this.url = url;
	}
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		activity.showCancelDialog(file, url);
	}
}
