package jp.calbelix.billing;

import android.content.Context;

/**
 * Stand-in for Google Play's in-app billing service, which is not here.
 * It answers through ResponseHandler as the store would for a user who pays nothing:
 * billing is supported, there is nothing to restore, and every purchase request ends
 * cancelled by the user. Only a test's own call to ResponseHandler.purchaseResponse
 * reports a purchase.
 */
public class BillingService {

	public void setContext(Context context) {
		// the stand-in binds to no service
	}

	public boolean checkBillingSupported(String type) {
		ResponseHandler.checkBillingSupportedResponse(true, type);
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public boolean requestPurchase(String productId, String type, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId), Consts.ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public void unbind() {
	}

	public class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public class RestoreTransactions {
	}
}
