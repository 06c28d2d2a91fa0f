/*
 * Wraps a SQLite table of purchased items: the constructor opens the database for writing at once,
 * queries and updates go through that one handle, and close releases it.
 */
package com.caltefen.snoxter.options.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stand-in for the store's in-app billing service (no store here): the local table of purchased
 * items, one row per product id ("_id") with its "quantity".
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	static final String PURCHASED_PRODUCT_ID_COL = "_id";
	static final String PURCHASED_QUANTITY_COL = "quantity";

	private final DatabaseHelper mDatabaseHelper;
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	/**
	 * Returns every row with both columns; the caller owns the cursor and must close it.
	 */
	public Cursor queryAllPurchasedItems() {
		return mDb.query(PURCHASED_ITEMS_TABLE_NAME, new String[] {
				PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL }, null, null, null, null, null);
	}

	void updatePurchasedItem(String productId, int quantity) {
		ContentValues values = new ContentValues();
		values.put(PURCHASED_PRODUCT_ID_COL, productId);
		values.put(PURCHASED_QUANTITY_COL, quantity);
		// replace inserts or overwrites by the primary key, so a product bought twice keeps one
		// row with the last quantity rather than a sum.
		mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
	}

	public void close() {
		mDatabaseHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Schema version 1; onUpgrade is reached only after this number is raised.
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "(" + PURCHASED_PRODUCT_ID_COL
					+ " TEXT PRIMARY KEY, " + PURCHASED_QUANTITY_COL + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
