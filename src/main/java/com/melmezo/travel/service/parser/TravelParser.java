/*
 * Turns a server answer into travel entities. executeToObject builds a list from the "travels"
 * array, and executeToEntity builds one travel from the "travel" object. Both first hand the
 * stream to readResult from BaseParser, then pass each JSON object to toTravel, so one stream
 * serves one call.
 */
package com.melmezo.travel.service.parser;

import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.service.exception.ServiceException;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelParser extends BaseParser {

	/** The list under "travels". */
	@Override
	public ArrayList<TravelEntity> executeToObject(InputStream in) throws ServiceException {
		ArrayList<TravelEntity> list = new ArrayList<TravelEntity>();
		JSONArray jsonArray = readResult(in).optJSONArray("travels");
		// optJSONArray gives null when "travels" is absent or not an array; the caller then gets
		// an empty list rather than null.
		if (jsonArray != null)
			for (int i = 0; i < jsonArray.length(); i++)
				list.add(toTravel(jsonArray.optJSONObject(i)));
		return list;
	}

	/** The single travel under "travel". */
	public TravelEntity executeToEntity(InputStream in) throws ServiceException {
		return toTravel(readResult(in).optJSONObject("travel"));
	}

	/**
	 * Every field is copied as text, counts and times included, so a count of 3 arrives as "3". An
	 * absent key becomes the empty string. obj must not be null.
	 */
	static TravelEntity toTravel(JSONObject obj) {
		TravelEntity travel = new TravelEntity();
		travel.setId(obj.optString("id"));
		travel.setUserId(obj.optString("userId"));
		travel.setUserName(obj.optString("userName"));
		travel.setUserFace(obj.optString("userFace"));
		travel.setTitle(obj.optString("title"));
		travel.setCover(obj.optString("cover"));
		travel.setcTime(obj.optString("cTime"));
		travel.setoTime(obj.optString("oTime"));
		travel.setdTime(obj.optString("dTime"));
		travel.setDayCount(obj.optString("dayCount"));
		travel.setPhotoCount(obj.optString("photoCount"));
		travel.setTextCount(obj.optString("textCount"));
		travel.setReadCount(obj.optString("readCount"));
		travel.setCommentCount(obj.optString("commentCount"));
		travel.setRecommendCount(obj.optString("recommendCount"));
		travel.setTrack(obj.optString("track"));
		travel.setStatus(obj.optString("status"));
		return travel;
	}
}
