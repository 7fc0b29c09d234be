/*
 * Serves the TABLE_* URIs from a SQLite database opened through DatabaseHelper, mapping each
 * ContentResolver call onto the matching SQLiteDatabase method. getTable turns the first path
 * segment into a table name, accepting only the five listed tables, before any query or write
 * runs. The helper is created in onCreate, which the platform calls before the other methods.
 */
package com.melmezo.travel.service.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The local database behind the DAOs' URIs: content://com.melmezo.travel.provider/TABLE_x. The
 * selection goes straight into the WHERE clause, so it may carry its own "order by ... limit".
 */
public class TravelProvider extends ContentProvider {
	/**
	 * Checked by getTable; a table missing from this list makes every call on its URI throw.
	 */
	private static final String[] TABLES = { "TABLE_RECORD", "TABLE_TRAVEL", "TABLE_PLACE",
			"TABLE_TRACK", "TABLE_USER" };

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	private String getTable(Uri uri) {
		// Only the first segment counts, so TABLE_TRACK/5 resolves to TABLE_TRACK; a URI with no
		// path segment fails here in get(0).
		String table = uri.getPathSegments().get(0);
		for (String name : TABLES) {
			if (name.equals(table))
				return table;
		}
		throw new IllegalArgumentException("Unknown uri " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		return db.query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long rowId = db.insert(getTable(uri), null, values);
		// SQLiteDatabase.insert returns -1 when the row cannot be added, for example a second row
		// with a UNIQUE id, so null signals failure; otherwise row 7 gives the URI ending in /7.
		return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The returned row count is what the DAOs' insert methods test for 0 to decide whether to
		// add a row.
		return db.update(getTable(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.delete(getTable(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
