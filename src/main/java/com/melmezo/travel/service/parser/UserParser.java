/*
 * Turns a server answer into user entities. executeToObject builds a list from the "users" array,
 * and executeToEntity builds one user from the "user" object. Both read through readResult from
 * BaseParser and map each object with toUser.
 */
package com.melmezo.travel.service.parser;

import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.exception.ServiceException;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserParser extends BaseParser {

	/** The list under "users". */
	@Override
	public ArrayList<UserEntity> executeToObject(InputStream in) throws ServiceException {
		ArrayList<UserEntity> list = new ArrayList<UserEntity>();
		JSONArray jsonArray = readResult(in).optJSONArray("users");
		// A missing or non-array "users" yields an empty list, not null.
		if (jsonArray != null)
			for (int i = 0; i < jsonArray.length(); i++)
				list.add(toUser(jsonArray.optJSONObject(i)));
		return list;
	}

	/** The single user under "user". */
	public UserEntity executeToEntity(InputStream in) throws ServiceException {
		return toUser(readResult(in).optJSONObject("user"));
	}

	/**
	 * Unlike the travel fields, follow and the counts are typed. optBoolean gives false and optInt
	 * gives 0 when a key is absent or cannot be converted; a numeric string such as "12" still
	 * becomes 12.
	 */
	static UserEntity toUser(JSONObject obj) {
		UserEntity user = new UserEntity();
		user.setId(obj.optString("id"));
		user.setName(obj.optString("name"));
		user.setFace(obj.optString("face"));
		user.setEmail(obj.optString("email"));
		user.setSinaUserId(obj.optString("sinaUserId"));
		user.setQqUserId(obj.optString("qqUserId"));
		user.setXnUserId(obj.optString("xnUserId"));
		user.setDbUserId(obj.optString("dbUserId"));
		user.setFollow(obj.optBoolean("follow"));
		user.setTravelCount(obj.optInt("travelCount"));
		user.setPhotoCount(obj.optInt("photoCount"));
		user.setTrackCount(obj.optInt("trackCount"));
		user.setFanCount(obj.optInt("fanCount"));
		user.setFollowCount(obj.optInt("followCount"));
		return user;
	}
}
