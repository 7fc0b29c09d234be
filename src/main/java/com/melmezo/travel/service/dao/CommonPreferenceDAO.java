/*
 * Reads and writes the app's saved state in one private SharedPreferences file, one key per value.
 * Every setter writes through commit, which saves synchronously, so a value is already stored when
 * the method returns. Getters fall back to defaults when a key is absent: empty strings, false, 0,
 * or true for the local-save option. The latest comment is kept as a JSON string and rebuilt into
 * a CommentEntity when it is read.
 */
package com.melmezo.travel.service.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmezo.travel.service.entity.CommentEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings and state kept in SharedPreferences: login, last edited travel, last inserted
 * record, the comment just posted, the notice count and the sync and save options.
 */
public class CommonPreferenceDAO {
	private static final String PREFERENCE_NAME = "travel_preference";
	private static final String LOGINED = "logined";
	private static final String SESSION_ID = "sessionId";
	private static final String LOGIN_USER_ID = "loginUserId";
	private static final String LOGIN_USER_NAME = "loginUserName";
	private static final String LOGIN_USER_FACE = "loginUserFace";
	private static final String LAST_EDIT_TRAVEL_ID = "lastEditTravelId";
	private static final String LAST_INSERT_RECORD_ID = "lastInsertRecordId";
	private static final String LATEST_COMMENT = "latestComment";
	private static final String NOTICE_NUM = "noticeNum";
	private static final String WIFI_SYNC = "wifiSync";
	private static final String LOCAL_SAVE = "localSave";

	private SharedPreferences preferences;

	public CommonPreferenceDAO(Context context) {
		preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Marks the user as logged in with the given session.
	 */
	public void setLogin(String sessionId, String userId, String userName, String userFace) {
		// All five values go in one edit and one commit, so they are applied together.
		preferences.edit().putBoolean(LOGINED, true).putString(SESSION_ID, sessionId)
				.putString(LOGIN_USER_ID, userId).putString(LOGIN_USER_NAME, userName)
				.putString(LOGIN_USER_FACE, userFace).commit();
	}

	public void Logout() {
		// Clears the session, the user fields and the notice count, and keeps the last edited
		// travel, the last record, the latest comment and both options.
		preferences.edit().putBoolean(LOGINED, false).remove(SESSION_ID).remove(LOGIN_USER_ID)
				.remove(LOGIN_USER_NAME).remove(LOGIN_USER_FACE).putInt(NOTICE_NUM, 0).commit();
	}

	public boolean isLogined() {
		return preferences.getBoolean(LOGINED, false);
	}

	public String getSessionId() {
		// A missing key reads as an empty string here and in the user getters below.
		return preferences.getString(SESSION_ID, "");
	}

	public String getLoginUserId() {
		return preferences.getString(LOGIN_USER_ID, "");
	}

	public String getLoginUserName() {
		return preferences.getString(LOGIN_USER_NAME, "");
	}

	public String getLoginUserFace() {
		return preferences.getString(LOGIN_USER_FACE, "");
	}

	public String getLastEditTravelId() {
		return preferences.getString(LAST_EDIT_TRAVEL_ID, "");
	}

	public void setLastEditTravelId(String travelId) {
		preferences.edit().putString(LAST_EDIT_TRAVEL_ID, travelId).commit();
	}

	public String getLastInsertRecordId() {
		return preferences.getString(LAST_INSERT_RECORD_ID, "");
	}

	public void setLastInsertRecordId(String recordId) {
		preferences.edit().putString(LAST_INSERT_RECORD_ID, recordId).commit();
	}

	public void clearLastInsertRecordId() {
		preferences.edit().remove(LAST_INSERT_RECORD_ID).commit();
	}

	/**
	 * The comment just posted, or null when there is none.
	 */
	public CommentEntity getLatestCommentEntity() {
		// The null default marks a missing key, so a comment that was never saved returns null
		// instead of an empty entity.
		String json = preferences.getString(LATEST_COMMENT, null);
		if (json == null)
			return null;
		try {
			JSONObject obj = new JSONObject(json);
			CommentEntity entity = new CommentEntity();
			// Only id stays null when its key is missing; the other fields read as empty strings.
			// A comment saved with a null id has no id key, because JSONObject.put with a null
			// value removes the name, so it comes back with id null.
			entity.setId(obj.optString("id", null));
			entity.setTravelId(obj.optString("travelId"));
			entity.setRecordId(obj.optString("recordId"));
			entity.setUserId(obj.optString("userId"));
			entity.setUserName(obj.optString("userName"));
			entity.setUserFace(obj.optString("userFace"));
			entity.setContent(obj.optString("content"));
			entity.setcTime(obj.optString("cTime"));
			entity.setPhotoPath(obj.optString("photoPath"));
			return entity;
		} catch (JSONException e) {
			// Stored JSON that cannot be read is treated like no comment at all.
			return null;
		}
	}

	public void setLatestCommentEntity(CommentEntity entity) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", entity.getId());
			obj.put("travelId", entity.getTravelId());
			obj.put("recordId", entity.getRecordId());
			obj.put("userId", entity.getUserId());
			obj.put("userName", entity.getUserName());
			obj.put("userFace", entity.getUserFace());
			obj.put("content", entity.getContent());
			obj.put("cTime", entity.getcTime());
			obj.put("photoPath", entity.getPhotoPath());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This runs outside the try, so whatever was put before a JSONException is still stored.
		preferences.edit().putString(LATEST_COMMENT, obj.toString()).commit();
	}

	public void removeLatestCommentEntity() {
		preferences.edit().remove(LATEST_COMMENT).commit();
	}

	public int getNoticeNum() {
		return preferences.getInt(NOTICE_NUM, 0);
	}

	public void setNoticeNum(int num) {
		preferences.edit().putInt(NOTICE_NUM, num).commit();
	}

	/**
	 * Sync travels only over WiFi. Off by default.
	 */
	public boolean isWifiSync() {
		return preferences.getBoolean(WIFI_SYNC, false);
	}

	public void setWifiSync(boolean wifiSync) {
		preferences.edit().putBoolean(WIFI_SYNC, wifiSync).commit();
	}

	/**
	 * Save camera photos on the storage card. On by default.
	 */
	public boolean isLocalSave() {
		return preferences.getBoolean(LOCAL_SAVE, true);
	}

	public void setLocalSave(boolean localSave) {
		preferences.edit().putBoolean(LOCAL_SAVE, localSave).commit();
	}
}
