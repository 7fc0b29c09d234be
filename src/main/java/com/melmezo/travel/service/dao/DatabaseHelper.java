/*
 * Opens travel.db and builds its tables from the DAO list returned by getDAOs, whose
 * createTableString and dropTable supply the SQL.
 */
package com.melmezo.travel.service.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables of the DAOs from their createTableString().
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "travel.db";
	private static final int DB_VERSION = 2;

	private Context context;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	private BaseDAO[] getDAOs() {
		return new BaseDAO[] { new RecordDAO(context), new TravelDAO(context), new PlaceDAO(context),
				new TrackDAO(context), new UserDAO(context) };
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (BaseDAO dao : getDAOs()) {
			db.execSQL(dao.createTableString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A DB_VERSION higher than the stored one drops every DAO table and recreates it empty, so
		// cached rows are lost rather than migrated.
		for (BaseDAO dao : getDAOs()) {
			db.execSQL(dao.dropTable());
		}
		onCreate(db);
	}
}
