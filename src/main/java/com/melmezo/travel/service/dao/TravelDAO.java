/*
 * Stores TravelEntity objects in TABLE_TRAVEL through the ContentResolver of the given Context,
 * with toValues and query as the two directions of the column mapping. Because one travel id may
 * occupy several rows, insert first checks for a row in state 1 or 2 and then matches on id and
 * state together. delete, update and getOne pass the caller's selection on as it is, so a caller
 * that means a single list must put state into that selection itself. createTableString and
 * dropTable only hand SQL text to whoever builds the database.
 */
package com.melmezo.travel.service.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melmezo.travel.service.entity.BaseEntity;
import com.melmezo.travel.service.entity.TravelEntity;

import java.util.ArrayList;

/**
 * Data access for TABLE_TRAVEL at URI_TRAVEL. The state column tells where a row comes from: 0 the
 * server's copy of one's own or a viewed travel, 1 new, 2 edited, 3 deleted (the local changes
 * not yet synced), 4 and 5 the home lists, 6 a place's travels. The same travel may be stored once
 * per list, so id is not unique.
 */
public class TravelDAO extends BaseDAO {
	/**
	 * Only source of the ContentResolver for each data method; it must be set before any of them
	 * is called.
	 */
	private Context context = null;

	public TravelDAO(Context context) {
		this.context = context;
	}

	@Override
	public String createTableString() {
		// id carries no UNIQUE constraint, so duplicates are kept apart only by insert's
		// id-and-state match; state is an integer column, and SQLite converts string arguments
		// such as "1" to numbers when comparing against it.
		return "CREATE TABLE IF NOT EXISTS TABLE_TRAVEL(_id integer primary key AUTOINCREMENT,"
				+ "id text, localId text, userId text, userName text, userFace text, title text,"
				+ " cover text, cTime text, oTime text, dTime text, dayCount text, photoCount text,"
				+ " textCount text, readCount text, commentCount text, recommendCount text,"
				+ " track text, status text, state integer);";
	}

	@Override
	public String dropTable() {
		return "DROP TABLE IF EXISTS TABLE_TRAVEL";
	}

	/**
	 * Writes all nineteen data columns, including state, the column insert also uses in its match.
	 */
	private ContentValues toValues(TravelEntity entity) {
		ContentValues cv = new ContentValues();
		cv.put("id", entity.getId());
		cv.put("localId", entity.getLocalId());
		cv.put("userId", entity.getUserId());
		cv.put("userName", entity.getUserName());
		cv.put("userFace", entity.getUserFace());
		cv.put("title", entity.getTitle());
		cv.put("cover", entity.getCover());
		cv.put("cTime", entity.getcTime());
		cv.put("oTime", entity.getoTime());
		cv.put("dTime", entity.getdTime());
		cv.put("dayCount", entity.getDayCount());
		cv.put("photoCount", entity.getPhotoCount());
		cv.put("textCount", entity.getTextCount());
		cv.put("readCount", entity.getReadCount());
		cv.put("commentCount", entity.getCommentCount());
		cv.put("recommendCount", entity.getRecommendCount());
		cv.put("track", entity.getTrack());
		cv.put("status", entity.getStatus());
		cv.put("state", entity.getState());
		return cv;
	}

	/**
	 * A travel without an id is not stored. A row of the same id in state 1 or 2 holds local
	 * changes and is kept as it is; otherwise the row of the same id and state is overwritten, or a
	 * new row added.
	 */
	@Override
	public <T extends BaseEntity> void insert(T entity) {
		TravelEntity travelEntity = (TravelEntity) entity;
		if (travelEntity.getId() == null)
			return;
		ContentResolver contentResolver = context.getContentResolver();
		// Arguments bind in order to the three placeholders: the id, then states 1 and 2. Example:
		// for an id with a row in state 2 the count is 1, and the method returns without writing
		// anything.
		String[] selectionArgs = { travelEntity.getId(), "1", "2" };
		Cursor cursor = contentResolver.query(URI_TRAVEL, null, "id = ? and state in (?, ?)",
				selectionArgs, null);
		// Only the number of matching rows matters, so the cursor is closed straight after
		// counting and before any write.
		int count = cursor.getCount();
		cursor.close();
		if (count > 0)
			return;
		// From here the match is the id plus the entity's own state, so saving in state 4 leaves
		// rows in states 0, 5 or 6 alone. Example: an id in state 4 with rows only in states 0 and
		// 5 updates nothing, and a new state 4 row is added.
		String selections = "id = ? and state = ?";
		// Bind arguments are strings, so the state is turned into its decimal text.
		selectionArgs = new String[] { travelEntity.getId(), String.valueOf(travelEntity.getState()) };
		// update returns the number of changed rows, and 0 triggers the insert, so two calls with
		// the same id and state leave one row.
		if (contentResolver.update(URI_TRAVEL, toValues(travelEntity), selections, selectionArgs) == 0) {
			contentResolver.insert(URI_TRAVEL, toValues(travelEntity));
		}
	}

	@Override
	public void delete(String selections, String[] selectionArgs) {
		context.getContentResolver().delete(URI_TRAVEL, selections, selectionArgs);
	}

	@Override
	public ArrayList<TravelEntity> query(String[] projection, String selections,
			String[] selectionArgs, String sortOrder) {
		ArrayList<TravelEntity> travelEntities = new ArrayList<TravelEntity>();
		Cursor cursor = context.getContentResolver().query(URI_TRAVEL, projection, selections,
				selectionArgs, null);
		// A null cursor gives an empty list.
		if (cursor == null)
			return travelEntities;
		while (cursor.moveToNext()) {
			TravelEntity entity = new TravelEntity();
			// getColumnIndex gives -1 for a column absent from the cursor, so a projection must
			// include every column read in this loop.
			entity.setId(cursor.getString(cursor.getColumnIndex("id")));
			entity.setLocalId(cursor.getString(cursor.getColumnIndex("localId")));
			entity.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
			entity.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
			entity.setUserFace(cursor.getString(cursor.getColumnIndex("userFace")));
			entity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			entity.setCover(cursor.getString(cursor.getColumnIndex("cover")));
			entity.setcTime(cursor.getString(cursor.getColumnIndex("cTime")));
			entity.setoTime(cursor.getString(cursor.getColumnIndex("oTime")));
			entity.setdTime(cursor.getString(cursor.getColumnIndex("dTime")));
			entity.setDayCount(cursor.getString(cursor.getColumnIndex("dayCount")));
			entity.setPhotoCount(cursor.getString(cursor.getColumnIndex("photoCount")));
			entity.setTextCount(cursor.getString(cursor.getColumnIndex("textCount")));
			entity.setReadCount(cursor.getString(cursor.getColumnIndex("readCount")));
			entity.setCommentCount(cursor.getString(cursor.getColumnIndex("commentCount")));
			entity.setRecommendCount(cursor.getString(cursor.getColumnIndex("recommendCount")));
			entity.setTrack(cursor.getString(cursor.getColumnIndex("track")));
			entity.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			// state is the one column read as an int, matching its integer type; every other
			// column comes back as a string.
			entity.setState(cursor.getInt(cursor.getColumnIndex("state")));
			travelEntities.add(entity);
		}
		cursor.close();
		return travelEntities;
	}

	/**
	 * Writes every column, including id.
	 */
	@Override
	public <T extends BaseEntity> void update(T entity, String selections, String[] selectionArgs) {
		// A selection that matches rows in several states sets them all to this entity's state, so
		// a caller that means one list should put state in the selection.
		context.getContentResolver().update(URI_TRAVEL, toValues((TravelEntity) entity), selections,
				selectionArgs);
	}

	@Override
	public TravelEntity getOne(String[] selectColumns, String selections, String[] selectionArgs) {
		ArrayList<TravelEntity> travels = query(selectColumns, selections, selectionArgs, null);
		// First row in query order, or null when nothing matches.
		return travels.size() == 0 ? null : travels.get(0);
	}
}
