/*
 * Tracks owned product IDs, each mapped to its purchase time, and decides whether a monthly or
 * yearly subscription is active. One shared instance is created lazily by getInstance. That call
 * also opens the purchase database when none is open and stores the latest context.
 * doInitializeOwnedItems loads saved rows from the database, and putPurchased or removePurchased
 * change only the in-memory table. isSubscribed needs setPurchaseItems first so the subscription
 * types resolve to product IDs.
 */
package jp.calbelix.billing;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.Hashtable;

import org.json.JSONObject;

public class PurchasedDataManager {

    public static final String MONTHLY = "monthly";
    public static final String YEARLY = "yearly";

    private Hashtable<String, String> mOwnedItems = new Hashtable<String, String>();

    static PurchaseDatabase mPurchaseDatabase;

    private JSONObject mPurchaseItem;
    private static PurchasedDataManager mThis;

    private static Context mContext;

    private PurchasedDataManager() {
    }

    /**
     * Each call replaces the stored context. After close() nulls the database, the next call opens
     * a new one.
     */
    public static PurchasedDataManager getInstance(Context context) {
        if (mThis == null) {
            mThis = new PurchasedDataManager();
        }
        if (mPurchaseDatabase == null) {
            mPurchaseDatabase = new PurchaseDatabase(context);
        }

        mContext = context;

        return mThis;
    }

    public void setPurchaseItems(JSONObject jObject) {
        mPurchaseItem = jObject;
    }

    public void putPurchased(String productId, String purchaseTime) {
        mOwnedItems.put(productId, purchaseTime);
    }

    public void removePurchased(String productId) {
        mOwnedItems.remove(productId);
    }

    public boolean isSubscribed() {
        // For example, with purchase items {"monthly":"m1"} and "m1" owned, this is true even when
        // the login_subscription preference is unset.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("login_subscription", false) || ((mOwnedItems != null) && !mOwnedItems.isEmpty()
                && (mOwnedItems.get(mThis.getItemName(MONTHLY)) != null || mOwnedItems.get(mThis.getItemName(YEARLY)) != null));
    }

    public Hashtable<String, String> getOwnedItems() {
        return mOwnedItems;
    }

    public void doInitializeOwnedItems() {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        if (cursor == null) {
            return;
        }

        try {
            // Product IDs come from the "_id" column. If a column is missing this throws, but the
            // finally block still closes the cursor.
            int productIdCol = cursor.getColumnIndexOrThrow("_id");
            int purchaseTimeCol = cursor.getColumnIndexOrThrow("purchaseTime");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(productIdCol);
                String purchaseTime = cursor.getString(purchaseTimeCol);
                // Rows are merged into the existing table, so a product already present gets the
                // stored purchase time.
                mOwnedItems.put(productId, purchaseTime);
            }
        } finally {
            cursor.close();
        }
    }

    public void close() {
        if (mPurchaseDatabase != null) {
            mPurchaseDatabase.close();
            mPurchaseDatabase = null;
        }
    }

    public String getItemName(String type) {
        // optString gives "" when the type key is absent.
        return mPurchaseItem == null ? "" : mPurchaseItem.optString(type);
    }
}
