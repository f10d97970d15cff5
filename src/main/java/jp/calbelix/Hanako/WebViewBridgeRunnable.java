/*
 * Holds a final reference to an IndexActivity.WebViewBridge, given at construction, inside a
 * Runnable.
 */
package jp.calbelix.Hanako;

class WebViewBridgeRunnable implements Runnable {
	final IndexActivity.WebViewBridge bridge;

	WebViewBridgeRunnable(IndexActivity.WebViewBridge bridgeParam) {
		bridge = bridgeParam;
	}

	@Override
	public void run() {
	}

}
