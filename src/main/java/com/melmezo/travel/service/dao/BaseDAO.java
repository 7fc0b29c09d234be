package com.melmezo.travel.service.dao;

import android.net.Uri;

import com.melmezo.travel.service.entity.BaseEntity;

import java.util.ArrayList;

/**
 * Base of the table DAOs. Each table lives behind TravelProvider at its own URI. Selections are
 * passed to the provider as they are and may end with their own "order by ... limit".
 */
public abstract class BaseDAO {
	public static final String AUTHORITY = "com.melmezo.travel.provider";
	public static final Uri URI_RECORD = Uri.parse("content://" + AUTHORITY + "/TABLE_RECORD");
	public static final Uri URI_TRAVEL = Uri.parse("content://" + AUTHORITY + "/TABLE_TRAVEL");
	public static final Uri URI_PLACE = Uri.parse("content://" + AUTHORITY + "/TABLE_PLACE");
	public static final Uri URI_TRACK = Uri.parse("content://" + AUTHORITY + "/TABLE_TRACK");
	public static final Uri URI_USER = Uri.parse("content://" + AUTHORITY + "/TABLE_USER");

	private static long lastLocalId = 0;

	public abstract String createTableString();

	public abstract String dropTable();

	public abstract <T extends BaseEntity> void insert(T entity);

	public <T extends BaseEntity> void insert(ArrayList<T> baseEntities) {
		for (T entity : baseEntities) {
			insert(entity);
		}
	}

	public abstract void delete(String selections, String[] selectionArgs);

	public abstract ArrayList<? extends BaseEntity> query(String[] projection, String selections,
			String[] selectionArgs, String sortOrder);

	public abstract <T extends BaseEntity> void update(T entity, String selections,
			String[] selectionArgs);

	public abstract BaseEntity getOne(String[] selectColumns, String selections,
			String[] selectionArgs);

	/**
	 * An id for a row made on this device and not yet known to the server: "local_" and a
	 * millisecond count that never repeats.
	 */
	public String getNewLocalId() {
		synchronized (BaseDAO.class) {
			long now = System.currentTimeMillis();
			if (now <= lastLocalId)
				now = lastLocalId + 1;
			lastLocalId = now;
			return "local_" + now;
		}
	}
}
