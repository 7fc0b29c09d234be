/*
 * Maps record answers to RecordEntity objects. executeToObject reads the "records" list and
 * executeToEntity reads a single "record"; both go through toRecord. readResult runs first in
 * each, so an answer whose ret is not 1 throws ServiceException before any mapping.
 */
package com.melmezo.travel.service.parser;

import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.exception.ServiceException;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordParser extends BaseParser {

	/** The list under "records". */
	@Override
	public ArrayList<RecordEntity> executeToObject(InputStream in) throws ServiceException {
		ArrayList<RecordEntity> list = new ArrayList<RecordEntity>();
		JSONArray jsonArray = readResult(in).optJSONArray("records");
		// A missing "records" key, or one that is not an array, yields an empty list.
		if (jsonArray != null)
			for (int i = 0; i < jsonArray.length(); i++)
				list.add(toRecord(jsonArray.optJSONObject(i)));
		return list;
	}

	/** The single record under "record". */
	public RecordEntity executeToEntity(InputStream in) throws ServiceException {
		return toRecord(readResult(in).optJSONObject("record"));
	}

	/**
	 * Package-private, so other parsers in this package can map an embedded record the same way.
	 * Strings go through optString and numbers through optInt, so a missing key gives "" or 0.
	 */
	static RecordEntity toRecord(JSONObject obj) {
		RecordEntity record = new RecordEntity();
		record.setId(obj.optString("id"));
		record.setTravelId(obj.optString("travelId"));
		record.setUserId(obj.optString("userId"));
		// type is kept as the raw string. getRecordType later maps it to a number, and an unlisted
		// value maps to 0.
		record.setType(obj.optString("type"));
		record.setRow(obj.optInt("row"));
		record.setLayout(obj.optInt("layout"));
		record.setPos(obj.optInt("pos"));
		record.setTime(obj.optString("time"));
		record.setDay(obj.optString("day"));
		record.setInfo(obj.optString("info"));
		record.setLat(obj.optString("lat"));
		record.setLng(obj.optString("lng"));
		record.setPlaceId(obj.optString("placeId"));
		record.setPlaceName(obj.optString("placeName"));
		record.setDuration(obj.optInt("duration"));
		record.setVideoDuration(obj.optInt("videoDuration"));
		record.setVideo(obj.optString("video"));
		record.setName(obj.optString("name"));
		record.setWidth(obj.optInt("width"));
		record.setHeight(obj.optInt("height"));
		record.setEvaluate(obj.optInt("evaluate"));
		record.setCommentCount(obj.optInt("commentCount"));
		record.setRecommendCount(obj.optInt("recommendCount"));
		record.setZaned(obj.optInt("zaned"));
		record.setCommented(obj.optInt("commented"));
		record.setPic(obj.optString("pic"));
		record.setVoice(obj.optString("voice"));
		record.setcTime(obj.optString("cTime"));
		record.setStatus(obj.optInt("status"));
		return record;
	}
}
