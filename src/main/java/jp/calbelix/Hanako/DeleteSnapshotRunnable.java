/*
 * Deletes the folder held by a CancelDownloadListener on whatever thread runs it, then posts
 * NotifyDeletedRunnable to the activity's UI thread.
 */
package jp.calbelix.Hanako;

import jp.calbelix.Hanako.util.FileUtil;

class DeleteSnapshotRunnable implements Runnable {
	final CancelDownloadListener listener;
	DeleteSnapshotRunnable(CancelDownloadListener l) {
		listener = l;
	}
	@Override
	public void run() {
		FileUtil.deleteRecursive(listener.file);
		listener.activity.mContext.runOnUiThread(new NotifyDeletedRunnable(this));
	}
}
