/*
 * Maps between MediaStore image rows on external storage and MediaImageEntity objects through the
 * context's ContentResolver. insert writes a fixed set of columns for a new image. query walks the
 * cursor into a list, reading each column through helpers that tolerate columns missing from the
 * projection.
 */
package com.melmezo.travel.service.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import com.melmezo.travel.service.entity.MediaImageEntity;

import java.util.ArrayList;

/**
 * The device's images, read from and added to MediaStore.Images. date_added and date_modified
 * are in seconds, datetaken in milliseconds.
 */
public class MediaImageDAO {
	/**
	 * This is the default projection used when query gets null, and it lists every column the
	 * query loop reads.
	 */
	private static final String[] COLUMNS = { ImageColumns._ID, ImageColumns.DATA,
			ImageColumns.TITLE, ImageColumns.DATE_ADDED, ImageColumns.DATE_MODIFIED,
			ImageColumns.DATE_TAKEN, ImageColumns.WIDTH, ImageColumns.HEIGHT,
			ImageColumns.LATITUDE, ImageColumns.LONGITUDE, ImageColumns.ORIENTATION };

	private Context context = null;

	public MediaImageDAO(Context context) {
		this.context = context;
	}

	public void insert(MediaImageEntity entity) {
		ContentValues cv = new ContentValues();
		cv.put(ImageColumns.DATA, entity.getData());
		cv.put(ImageColumns.TITLE, entity.getTitle());
		// A moment 90.5 s after the epoch is stored as 90 in date_added and as 90500 in datetaken,
		// following the units of each column.
		cv.put(ImageColumns.DATE_ADDED, entity.getDateAdded());
		cv.put(ImageColumns.DATE_MODIFIED, entity.getDateModified());
		cv.put(ImageColumns.DATE_TAKEN, entity.getDateTaken());
		cv.put(ImageColumns.WIDTH, entity.getWidth());
		cv.put(ImageColumns.HEIGHT, entity.getHeight());
		// The MIME type is always image/jpeg, whatever the file at DATA holds.
		cv.put(ImageColumns.MIME_TYPE, "image/jpeg");
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
	}

	/**
	 * The images matching the selection; an empty list when the media store can't be read.
	 */
	public ArrayList<MediaImageEntity> query(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		ArrayList<MediaImageEntity> images = new ArrayList<MediaImageEntity>();
		// A null projection falls back to COLUMNS; with a caller's own projection, the fields it
		// does not list stay at 0 or null.
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection == null ? COLUMNS : projection, selection, selectionArgs, sortOrder);
		// The resolver gives null when the provider is unavailable, which returns an empty list
		// rather than an error.
		if (cursor == null)
			return images;
		while (cursor.moveToNext()) {
			MediaImageEntity entity = new MediaImageEntity();
			entity.setId(getLong(cursor, ImageColumns._ID));
			entity.setData(getString(cursor, ImageColumns.DATA));
			entity.setTitle(getString(cursor, ImageColumns.TITLE));
			entity.setDateAdded(getLong(cursor, ImageColumns.DATE_ADDED));
			entity.setDateModified(getLong(cursor, ImageColumns.DATE_MODIFIED));
			entity.setDateTaken(getLong(cursor, ImageColumns.DATE_TAKEN));
			// Width, height and orientation are read as long and narrowed to int.
			entity.setWidth((int) getLong(cursor, ImageColumns.WIDTH));
			entity.setHeight((int) getLong(cursor, ImageColumns.HEIGHT));
			entity.setLatitude(getDouble(cursor, ImageColumns.LATITUDE));
			entity.setLongitude(getDouble(cursor, ImageColumns.LONGITUDE));
			entity.setOrientation((int) getLong(cursor, ImageColumns.ORIENTATION));
			images.add(entity);
		}
		cursor.close();
		return images;
	}

	// A column left out of the projection reads as 0 or null.
	private static long getLong(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? 0 : cursor.getLong(index);
	}

	private static double getDouble(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? 0 : cursor.getDouble(index);
	}

	private static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? null : cursor.getString(index);
	}
}
