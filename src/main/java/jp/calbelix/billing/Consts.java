/*
 * Holds the billing enums for purchase states and for the service's response codes.
 */
package jp.calbelix.billing;

public class Consts {

	// 購入状態の変化
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED,
		EXPIRED
	}

	// 課金サービスからの応答
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}
}
