/*
 * UI-thread step for the end of a download: when completed, it shows a toast and clears the
 * caption's download mark; in every case it hides the progress bar.
 */
package jp.calbelix.Hanako;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

class DownloadFinishedRunnable implements Runnable {
	final BookshelfActivity activity;
	final TextView tv;
	final ProgressBar pb;
	final boolean completed;
	
	DownloadFinishedRunnable(BookshelfActivity activity, TextView tv, ProgressBar pb, boolean completed) {
		this.activity = activity;
		this.tv = tv;
		this.pb = pb;
		this.completed = completed;
	}
	@Override
	public void run() {
		if (completed) {
			Toast.makeText(activity.mContext, R.string.label_delete_all_snapshot, Toast.LENGTH_SHORT).show();
			tv.setCompoundDrawables(null, null, null, null);
		}
		// Hidden even after a failure or cancel, because a visible bar is what BookshelfActivity's
		// click handler reads as a running download.
		pb.setVisibility(View.GONE);
	}
}
