/*
 * Wraps one SQLite table through an SQLiteOpenHelper. open must run before any read or write,
 * since each of them goes through the database field it sets; close releases the helper's
 * connection. createEntry upserts by key, getEntryByKey reads one value back, and the two delete
 * methods remove one key's row or every row.
 */
package br.com.torrilin.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The keychain's entries in SQLite: one row per key, the value as text.
 */
public class KeychainDataSource {

	private static final String TAG = KeychainDataSource.class.getSimpleName();

	private static final String DATABASE_NAME = "keychain.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_ENTRIES = "entries";
	private static final String COLUMN_KEY = "key";
	private static final String COLUMN_VALUE = "value";

	private final SQLiteOpenHelper dbHelper;
	private SQLiteDatabase database;

	public KeychainDataSource(Context context) {
		// The helper runs onCreate only when the database has no schema yet, so the table exists
		// before the first query.
		dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE_ENTRIES + " (" + COLUMN_KEY + " TEXT PRIMARY KEY, "
						+ COLUMN_VALUE + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Version 1 is the only one
			}
		};
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		// Closing the helper closes the database it handed out, so isOpen reports false
		// afterwards.
		dbHelper.close();
	}

	public boolean isOpen() {
		return database != null && database.isOpen();
	}

	/**
	 * Stores the entry; a key that is already there gets the new value.
	 */
	public void createEntry(Entry entry) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_KEY, entry.getKey());
		values.put(COLUMN_VALUE, entry.getValue());
		// The key column is the primary key, so CONFLICT_REPLACE swaps out the existing row
		// instead of failing.
		database.insertWithOnConflict(TABLE_ENTRIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		Log.d(TAG, "Entry stored: " + entry.getKey());
	}

	/**
	 * The key's entry, or null when no row has it.
	 */
	public Entry getEntryByKey(String key) {
		Cursor cursor = database.query(TABLE_ENTRIES, new String[] { COLUMN_VALUE }, COLUMN_KEY + " = ?",
				new String[] { key }, null, null, null);
		try {
			// Only the value column is selected, hence index 0, and the key comes from the
			// argument; as the primary key it matches at most one row.
			return cursor.moveToFirst() ? new Entry(key, cursor.getString(0)) : null;
		} finally {
			cursor.close();
		}
	}

	public void deleteEntry(Entry entry) {
		// Only the entry's key is used, so its value may be null.
		database.delete(TABLE_ENTRIES, COLUMN_KEY + " = ?", new String[] { entry.getKey() });
		Log.d(TAG, "Entry deleted: " + entry.getKey());
	}

	public void deleteAllEntries() {
		database.delete(TABLE_ENTRIES, null, null);
	}
}
