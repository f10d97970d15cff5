/*
 * Keeps one row per owned product, keyed by product ID and holding its purchase time, in a SQLite
 * table created on first open. updatePurchase writes or removes the row for a state change, and
 * queryAllPurchasedItems reads every row back.
 */
package jp.calbelix.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 所有しているアイテムを保存するデータベース
 */
public class PurchaseDatabase {

	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

	// _id はプロダクトID
	private static final String PURCHASED_PRODUCT_ID_COL = "_id";
	private static final String PURCHASED_PURCHASE_TIME_COL = "purchaseTime";

	private DatabaseHelper mDatabaseHelper;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
	}

	public Cursor queryAllPurchasedItems() {
		// Null columns, selection and order return every column of every row; the caller must
		// close the cursor.
		return mDatabaseHelper.getReadableDatabase().query(PURCHASED_ITEMS_TABLE_NAME, null, null, null, null, null, null);
	}

	// PURCHASED・REFUNDEDは保存し、CANCELED・EXPIREDは削除する
	synchronized void updatePurchase(String productId, Consts.PurchaseState purchaseState, long purchaseTime) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		if (purchaseState == Consts.PurchaseState.PURCHASED || purchaseState == Consts.PurchaseState.REFUNDED) {
			ContentValues values = new ContentValues();
			values.put(PURCHASED_PRODUCT_ID_COL, productId);
			values.put(PURCHASED_PURCHASE_TIME_COL, purchaseTime);
			// replace inserts or overwrites the row with the same _id, so a repeated notice for
			// one product keeps one row holding the latest time.
			db.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
		} else {
			// Deleting a product that has no row changes nothing.
			db.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", new String[] { productId });
		}
	}

	public void close() {
		mDatabaseHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
					+ PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
					+ PURCHASED_PURCHASE_TIME_COL + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
