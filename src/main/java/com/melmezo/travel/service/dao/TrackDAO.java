/*
 * Maps TrackEntity objects to rows of TABLE_TRACK and back, working only through the
 * ContentResolver of the stored Context, so every read and write goes through the content provider
 * at URI_TRACK. toValues builds the column map that both insert and update send, and query
 * rebuilds entities column by column; getOne is query reduced to its first result. insert acts as
 * an upsert keyed on the id column, which the table declares UNIQUE. createTableString and
 * dropTable only return SQL text for a caller to run.
 */
package com.melmezo.travel.service.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melmezo.travel.service.entity.BaseEntity;
import com.melmezo.travel.service.entity.TrackEntity;

import java.util.ArrayList;

/**
 * Data access for TABLE_TRACK at URI_TRACK: the user's track points. Their photos are not stored.
 */
public class TrackDAO extends BaseDAO {
	/**
	 * Used only to reach the ContentResolver, so it must be non-null before any data method is
	 * called.
	 */
	private Context context = null;

	public TrackDAO(Context context) {
		this.context = context;
	}

	@Override
	public String createTableString() {
		// _id is the local row key, while id is the column insert matches on, and UNIQUE lets only
		// one row hold a given id; every data column is text, so lat and lng round-trip as
		// strings.
		return "CREATE TABLE IF NOT EXISTS TABLE_TRACK(_id integer primary key AUTOINCREMENT,"
				+ "id text UNIQUE, userId text, title text, address text, evaluate text, lat text,"
				+ " lng text, bTime text);";
	}

	@Override
	public String dropTable() {
		return "DROP TABLE IF EXISTS TABLE_TRACK";
	}

	/**
	 * Puts all eight data columns, id included, so an update through this map also rewrites id
	 * with the entity's value; _id is left to the database.
	 */
	private ContentValues toValues(TrackEntity entity) {
		ContentValues cv = new ContentValues();
		cv.put("id", entity.getId());
		cv.put("userId", entity.getUserId());
		cv.put("title", entity.getTitle());
		cv.put("address", entity.getAddress());
		cv.put("evaluate", entity.getEvaluate());
		cv.put("lat", entity.getLat());
		cv.put("lng", entity.getLng());
		cv.put("bTime", entity.getbTime());
		return cv;
	}

	/**
	 * Overwrites the row of the same id, or adds one.
	 */
	@Override
	public <T extends BaseEntity> void insert(T entity) {
		TrackEntity trackEntity = (TrackEntity) entity;
		// Without an id there is no key to match on, so the entity is dropped with no error.
		if (trackEntity.getId() == null)
			return;
		ContentResolver contentResolver = context.getContentResolver();
		// update returns the number of rows changed, and 0 means no row had this id, so only then
		// is a row added. Example: an id already stored gives 1 and no insert; a new id gives 0
		// and one insert.
		if (contentResolver.update(URI_TRACK, toValues(trackEntity), "id = ?",
				new String[] { trackEntity.getId() }) == 0) {
			contentResolver.insert(URI_TRACK, toValues(trackEntity));
		}
	}

	@Override
	public void delete(String selections, String[] selectionArgs) {
		context.getContentResolver().delete(URI_TRACK, selections, selectionArgs);
	}

	@Override
	public ArrayList<TrackEntity> query(String[] projection, String selections,
			String[] selectionArgs, String sortOrder) {
		ArrayList<TrackEntity> trackEntities = new ArrayList<TrackEntity>();
		Cursor cursor = context.getContentResolver().query(URI_TRACK, projection, selections,
				selectionArgs, null);
		// A null cursor yields an empty list rather than an exception.
		if (cursor == null)
			return trackEntities;
		while (cursor.moveToNext()) {
			TrackEntity entity = new TrackEntity();
			// getColumnIndex gives -1 for a column absent from the cursor, so a projection
			// narrower than these eight columns leaves these reads without a valid index.
			entity.setId(cursor.getString(cursor.getColumnIndex("id")));
			entity.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
			entity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			entity.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			entity.setEvaluate(cursor.getString(cursor.getColumnIndex("evaluate")));
			entity.setLat(cursor.getString(cursor.getColumnIndex("lat")));
			entity.setLng(cursor.getString(cursor.getColumnIndex("lng")));
			entity.setbTime(cursor.getString(cursor.getColumnIndex("bTime")));
			trackEntities.add(entity);
		}
		cursor.close();
		return trackEntities;
	}

	@Override
	public <T extends BaseEntity> void update(T entity, String selections, String[] selectionArgs) {
		// Unlike insert, this changes whichever rows the caller's selection matches, and the count
		// of changed rows is not passed back.
		context.getContentResolver().update(URI_TRACK, toValues((TrackEntity) entity), selections,
				selectionArgs);
	}

	@Override
	public TrackEntity getOne(String[] selectColumns, String selections, String[] selectionArgs) {
		ArrayList<TrackEntity> tracks = query(selectColumns, selections, selectionArgs, null);
		// Takes the first row in whatever order the query returns; null when nothing matches.
		return tracks.size() == 0 ? null : tracks.get(0);
	}
}
