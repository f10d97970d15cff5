/*
 * Shows a page's custom view, such as a playing video, over the whole window: onShowCustomView
 * adds the view to the decor view, sets the fullscreen window flag and tells IndexActivity, and
 * onHideCustomView undoes those steps and then reports back through the callback saved by the
 * show.
 */
package jp.calbelix.Hanako;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * ページの動画などのカスタムビューを全画面で表示するWebChromeClient
 */
public class FullscreenableChromeClient extends WebChromeClient {

	private IndexActivity mActivity;
	private View mCustomView;
	private CustomViewCallback mCustomViewCallback;

	public FullscreenableChromeClient(IndexActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		mCustomView = view;
		mCustomViewCallback = callback;
		getDecorView().addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mActivity.setFullscreenMode(true);
	}

	@Override
	public void onHideCustomView() {
		// Returns when nothing is showing, so a hide with no matching show, or a second hide, does
		// nothing.
		if (mCustomView == null) {
			return;
		}
		getDecorView().removeView(mCustomView);
		mCustomView = null;
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mActivity.setFullscreenMode(false);
		mCustomViewCallback.onCustomViewHidden();
	}

	private FrameLayout getDecorView() {
		return (FrameLayout) mActivity.getWindow().getDecorView();
	}
}
