/*
 * Maps UserEntity objects to TABLE_USER rows through the ContentResolver of the stored Context,
 * with insert acting as an upsert on the UNIQUE id column. setLogin is the one method here that
 * writes outside the table: it saves the session in CommonPreferenceDAO and then stores the user
 * through insert. The follow flag is kept as integer 1 or 0 and turned back into a boolean on
 * read, and the counts are integer columns read with getInt. createTableString and dropTable only
 * supply SQL text.
 */
package com.melmezo.travel.service.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melmezo.travel.service.entity.BaseEntity;
import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.entity.UserEntity;

import java.util.ArrayList;

/**
 * Data access for TABLE_USER at URI_USER: the logged-in user and the users whose pages were seen.
 */
public class UserDAO extends BaseDAO {
	/**
	 * Only source of the ContentResolver for each data method; it must be set before any of them
	 * is called.
	 */
	private Context context = null;

	public UserDAO(Context context) {
		this.context = context;
	}

	@Override
	public String createTableString() {
		// follow and the counts are integer columns, so query reads them with getInt; UNIQUE on id
		// keeps one row per user, which insert's update-then-insert relies on.
		return "CREATE TABLE IF NOT EXISTS TABLE_USER(_id integer primary key AUTOINCREMENT,"
				+ "id text UNIQUE, name text, face text, email text, sinaUserId text, qqUserId text,"
				+ " xnUserId text, dbUserId text, follow integer, travelCount integer,"
				+ " photoCount integer, trackCount integer, fanCount integer, followCount integer);";
	}

	@Override
	public String dropTable() {
		return "DROP TABLE IF EXISTS TABLE_USER";
	}

	private ContentValues toValues(UserEntity entity) {
		ContentValues cv = new ContentValues();
		cv.put("id", entity.getId());
		cv.put("name", entity.getName());
		cv.put("face", entity.getFace());
		cv.put("email", entity.getEmail());
		cv.put("sinaUserId", entity.getSinaUserId());
		cv.put("qqUserId", entity.getQqUserId());
		cv.put("xnUserId", entity.getXnUserId());
		cv.put("dbUserId", entity.getDbUserId());
		// Stored as 1 or 0, and query maps only 1 back to true.
		cv.put("follow", entity.isFollow() ? 1 : 0);
		cv.put("travelCount", entity.getTravelCount());
		cv.put("photoCount", entity.getPhotoCount());
		cv.put("trackCount", entity.getTrackCount());
		cv.put("fanCount", entity.getFanCount());
		cv.put("followCount", entity.getFollowCount());
		return cv;
	}

	/**
	 * Saves the login: session and user in the preferences, the user in the table.
	 */
	public void setLogin(LoginEntity loginEntity) {
		// The login must carry a user, since its fields are read on the next line without a check.
		UserEntity user = loginEntity.getUser();
		// The preferences are written before the table, so a user without an id still ends up in
		// the preferences while insert stores nothing.
		new CommonPreferenceDAO(context).setLogin(loginEntity.getSessionId(), user.getId(),
				user.getName(), user.getFace());
		insert(user);
	}

	/**
	 * Overwrites the row of the same id, or adds one.
	 */
	@Override
	public <T extends BaseEntity> void insert(T entity) {
		UserEntity userEntity = (UserEntity) entity;
		// Without an id there is no key to match on, so nothing is stored.
		if (userEntity.getId() == null)
			return;
		ContentResolver contentResolver = context.getContentResolver();
		// update returns 0 when no row has this id, and only then is one inserted. Example:
		// logging in twice as the same user updates one row instead of adding a second.
		if (contentResolver.update(URI_USER, toValues(userEntity), "id = ?",
				new String[] { userEntity.getId() }) == 0) {
			contentResolver.insert(URI_USER, toValues(userEntity));
		}
	}

	@Override
	public void delete(String selections, String[] selectionArgs) {
		context.getContentResolver().delete(URI_USER, selections, selectionArgs);
	}

	@Override
	public ArrayList<UserEntity> query(String[] projection, String selections,
			String[] selectionArgs, String sortOrder) {
		ArrayList<UserEntity> userEntities = new ArrayList<UserEntity>();
		Cursor cursor = context.getContentResolver().query(URI_USER, projection, selections,
				selectionArgs, null);
		// A null cursor gives an empty list.
		if (cursor == null)
			return userEntities;
		while (cursor.moveToNext()) {
			UserEntity entity = new UserEntity();
			entity.setId(cursor.getString(cursor.getColumnIndex("id")));
			entity.setName(cursor.getString(cursor.getColumnIndex("name")));
			entity.setFace(cursor.getString(cursor.getColumnIndex("face")));
			entity.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			entity.setSinaUserId(cursor.getString(cursor.getColumnIndex("sinaUserId")));
			entity.setQqUserId(cursor.getString(cursor.getColumnIndex("qqUserId")));
			entity.setXnUserId(cursor.getString(cursor.getColumnIndex("xnUserId")));
			entity.setDbUserId(cursor.getString(cursor.getColumnIndex("dbUserId")));
			// Only a stored 1 reads as true; any other integer reads as false.
			entity.setFollow(cursor.getInt(cursor.getColumnIndex("follow")) == 1);
			entity.setTravelCount(cursor.getInt(cursor.getColumnIndex("travelCount")));
			entity.setPhotoCount(cursor.getInt(cursor.getColumnIndex("photoCount")));
			entity.setTrackCount(cursor.getInt(cursor.getColumnIndex("trackCount")));
			entity.setFanCount(cursor.getInt(cursor.getColumnIndex("fanCount")));
			entity.setFollowCount(cursor.getInt(cursor.getColumnIndex("followCount")));
			userEntities.add(entity);
		}
		cursor.close();
		return userEntities;
	}

	@Override
	public <T extends BaseEntity> void update(T entity, String selections, String[] selectionArgs) {
		// Every column is written, id included, and the count of changed rows is not passed back.
		context.getContentResolver().update(URI_USER, toValues((UserEntity) entity), selections,
				selectionArgs);
	}

	@Override
	public UserEntity getOne(String[] selectColumns, String selections, String[] selectionArgs) {
		ArrayList<UserEntity> users = query(selectColumns, selections, selectionArgs, null);
		// First row in query order, or null when nothing matches.
		return users.size() == 0 ? null : users.get(0);
	}
}
