/*
 * Runs on the UI thread after DeleteSnapshotRunnable and refreshes the grid adapter found through
 * the listener's parent view, so download marks are recomputed, then shows a toast.
 */
package jp.calbelix.Hanako;

import android.widget.Toast;

class NotifyDeletedRunnable implements Runnable {
	final DeleteSnapshotRunnable owner;
	NotifyDeletedRunnable(DeleteSnapshotRunnable dsr) {
		owner = dsr;
	}
	@Override
	public void run() {
		final BookAdapter adapter = (BookAdapter) owner.listener.parent.getAdapter();
		adapter.notifyDataSetChanged();
		Toast.makeText(owner.listener.activity.mContext, R.string.msg_complete_download, Toast.LENGTH_SHORT).show();
	}
}
