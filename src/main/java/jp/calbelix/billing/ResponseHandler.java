/*
 * Posts each billing result to the handler of the one registered PurchaseObserver, and drops the
 * result when none is registered. purchaseResponse first records the state in PurchaseDatabase on
 * the calling thread, so the table changes even when no observer is registered.
 */
package jp.calbelix.billing;

import android.content.Context;

/**
 * 課金サービスの応答を登録されたPurchaseObserverに渡す。
 * 購入状態の変化はPurchaseDatabaseにも保存する。
 */
public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		// A new registration replaces any earlier observer.
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}

	public static void checkBillingSupportedResponse(final boolean supported, final String type) {
		post(new Callback() {
			void run(PurchaseObserver observer) {
				observer.onBillingSupported(supported, type);
			}
		});
	}

	public static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		post(new Callback() {
			void run(PurchaseObserver observer) {
				observer.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	public static void responseCodeReceived(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
		post(new Callback() {
			void run(PurchaseObserver observer) {
				observer.onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}

	// ストアからの購入状態の通知
	public static void purchaseResponse(Context context, final Consts.PurchaseState purchaseState, final String productId,
			final long purchaseTime, final String developerPayload) {
		// Opens and closes a database for each notice.
		PurchaseDatabase db = new PurchaseDatabase(context);
		db.updatePurchase(productId, purchaseState, purchaseTime);
		db.close();

		post(new Callback() {
			void run(PurchaseObserver observer) {
				// The quantity passed is always 1.
				observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
			}
		});
	}

	private abstract static class Callback {
		abstract void run(PurchaseObserver observer);
	}

	private static synchronized void post(final Callback callback) {
		// The observer is read once under the class lock and captured, so a Runnable already
		// posted still runs on it after unregister.
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer == null) {
			return;
		}
		observer.mHandler.post(new Runnable() {
			public void run() {
				callback.run(observer);
			}
		});
	}
}
