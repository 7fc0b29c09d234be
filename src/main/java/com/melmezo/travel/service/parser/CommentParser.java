/*
 * Builds CommentEntity objects from the server's comment-list answer. toComment does the mapping
 * for each entry and is public static, so a single comment object elsewhere can be mapped the same
 * way.
 */
package com.melmezo.travel.service.parser;

import com.melmezo.travel.service.entity.CommentEntity;
import com.melmezo.travel.service.exception.ServiceException;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentParser extends BaseParser {

	/** The list under "comments". */
	@Override
	public ArrayList<CommentEntity> executeToObject(InputStream in) throws ServiceException {
		ArrayList<CommentEntity> list = new ArrayList<CommentEntity>();
		JSONArray jsonArray = readResult(in).optJSONArray("comments");
		// When "comments" is missing or is not an array, an empty list comes back. readResult has
		// already thrown for any ret other than 1.
		if (jsonArray != null)
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(toComment(jsonArray.optJSONObject(i)));
			}
		return list;
	}

	/** One comment object, as the server writes it. */
	public static CommentEntity toComment(JSONObject obj) {
		// Each of the eight fields is read with optString, so a missing key leaves an empty
		// string.
		CommentEntity comment = new CommentEntity();
		comment.setId(obj.optString("id"));
		comment.setTravelId(obj.optString("travelId"));
		comment.setRecordId(obj.optString("recordId"));
		comment.setUserId(obj.optString("userId"));
		comment.setUserName(obj.optString("userName"));
		comment.setUserFace(obj.optString("userFace"));
		comment.setContent(obj.optString("content"));
		comment.setcTime(obj.optString("cTime"));
		return comment;
	}
}
