/*
 * Copies the JSON object under "photo" in a server answer onto a TrackPhotoEntity, one string
 * field per key. The answer is first handed to readResult from BaseParser.
 */
package com.melmezo.travel.service.parser;

import com.melmezo.travel.service.entity.TrackPhotoEntity;
import com.melmezo.travel.service.exception.ServiceException;

import java.io.InputStream;

import org.json.JSONObject;

public class TrackPhotoParser extends BaseParser {

	/** The track photo under "photo". */
	@Override
	public TrackPhotoEntity executeToObject(InputStream in) throws ServiceException {
		return toTrackPhoto(readResult(in).optJSONObject("photo"));
	}

	/**
	 * obj must not be null. A key that is absent leaves its field as the empty string that
	 * optString returns.
	 */
	static TrackPhotoEntity toTrackPhoto(JSONObject obj) {
		TrackPhotoEntity photo = new TrackPhotoEntity();
		photo.setId(obj.optString("id"));
		photo.setTrackId(obj.optString("trackId"));
		photo.setPic(obj.optString("pic"));
		photo.setLat(obj.optString("lat"));
		photo.setLng(obj.optString("lng"));
		photo.setbTime(obj.optString("bTime"));
		return photo;
	}
}
