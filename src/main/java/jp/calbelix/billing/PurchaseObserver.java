/*
 * Base for UI code that receives billing results; subclasses implement the four callbacks, and
 * ResponseHandler posts each one through mHandler, so they run on that handler's thread.
 */
package jp.calbelix.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * 課金サービスの応答を受け取るObserver。ResponseHandlerに登録すると、
 * 各コールバックはコンストラクタで渡したHandler (UIスレッド) 上で呼ばれる。
 */
public abstract class PurchaseObserver {

	/**
	 * Package-private so that ResponseHandler can post to it.
	 */
	final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
