/*
 * Keeps the place list in TABLE_PLACE through the content resolver at URI_PLACE. Rows are keyed by
 * the server id, which is UNIQUE, and insert works as an upsert: it updates first, then inserts
 * when no row matched. query turns each cursor row into a PlaceEntity, and getOne takes the first
 * of those.
 */
package com.melmezo.travel.service.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melmezo.travel.service.entity.BaseEntity;
import com.melmezo.travel.service.entity.PlaceEntity;

import java.util.ArrayList;

/**
 * Data access for TABLE_PLACE at URI_PLACE: the places of the home screen, cached from the server.
 */
public class PlaceDAO extends BaseDAO {
	private Context context = null;

	public PlaceDAO(Context context) {
		this.context = context;
	}

	@Override
	public String createTableString() {
		// Counts and coordinates are stored as text, matching the String getters of PlaceEntity;
		// _id is only the local row key.
		return "CREATE TABLE IF NOT EXISTS TABLE_PLACE(_id integer primary key AUTOINCREMENT,"
				+ "id text UNIQUE, title text, cover text, info text, photoCount text, travelCount text, lat text, lng text);";
	}

	@Override
	public String dropTable() {
		return "DROP TABLE IF EXISTS TABLE_PLACE";
	}

	private ContentValues toValues(PlaceEntity entity) {
		ContentValues cv = new ContentValues();
		cv.put("id", entity.getId());
		cv.put("title", entity.getTitle());
		cv.put("cover", entity.getCover());
		cv.put("info", entity.getInfo());
		cv.put("photoCount", entity.getPhotoCount());
		cv.put("travelCount", entity.getTravelCount());
		cv.put("lat", entity.getLat());
		cv.put("lng", entity.getLng());
		return cv;
	}

	/**
	 * Overwrites the row of the same id, or adds one.
	 */
	@Override
	public <T extends BaseEntity> void insert(T entity) {
		PlaceEntity placeEntity = (PlaceEntity) entity;
		// An entity without an id is skipped, since the upsert matches on id.
		if (placeEntity.getId() == null)
			return;
		ContentResolver contentResolver = context.getContentResolver();
		// update gives the number of rows changed, and 0 means no row has this id, so the place is
		// inserted. A second insert of id "7" updates the existing row, so the UNIQUE id never
		// meets a duplicate.
		if (contentResolver.update(URI_PLACE, toValues(placeEntity), "id = ?",
				new String[] { placeEntity.getId() }) == 0) {
			contentResolver.insert(URI_PLACE, toValues(placeEntity));
		}
	}

	@Override
	public void delete(String selections, String[] selectionArgs) {
		context.getContentResolver().delete(URI_PLACE, selections, selectionArgs);
	}

	@Override
	public ArrayList<PlaceEntity> query(String[] projection, String selections,
			String[] selectionArgs, String sortOrder) {
		ArrayList<PlaceEntity> placeEntities = new ArrayList<PlaceEntity>();
		// sortOrder is not passed on and the provider gets null, so any order has to go in
		// selections, as BaseDAO allows.
		Cursor cursor = context.getContentResolver().query(URI_PLACE, projection, selections,
				selectionArgs, null);
		if (cursor == null)
			return placeEntities;
		while (cursor.moveToNext()) {
			PlaceEntity entity = new PlaceEntity();
			// getColumnIndex gives -1 for a column left out of projection, and getString(-1) then
			// fails, so projection must be null or name all eight columns.
			entity.setId(cursor.getString(cursor.getColumnIndex("id")));
			entity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			entity.setCover(cursor.getString(cursor.getColumnIndex("cover")));
			entity.setInfo(cursor.getString(cursor.getColumnIndex("info")));
			entity.setPhotoCount(cursor.getString(cursor.getColumnIndex("photoCount")));
			entity.setTravelCount(cursor.getString(cursor.getColumnIndex("travelCount")));
			entity.setLat(cursor.getString(cursor.getColumnIndex("lat")));
			entity.setLng(cursor.getString(cursor.getColumnIndex("lng")));
			placeEntities.add(entity);
		}
		cursor.close();
		return placeEntities;
	}

	@Override
	public <T extends BaseEntity> void update(T entity, String selections, String[] selectionArgs) {
		context.getContentResolver().update(URI_PLACE, toValues((PlaceEntity) entity), selections,
				selectionArgs);
	}

	@Override
	public PlaceEntity getOne(String[] selectColumns, String selections, String[] selectionArgs) {
		ArrayList<PlaceEntity> places = query(selectColumns, selections, selectionArgs, null);
		return places.size() == 0 ? null : places.get(0);
	}
}
