/*
 * Maps track answers to TrackEntity objects, each with its photo list. executeToObject reads the
 * "tracks" list and executeToEntity reads a single "track"; both go through toTrack. toTrack hands
 * each photo entry to TrackPhotoParser.toTrackPhoto.
 */
package com.melmezo.travel.service.parser;

import com.melmezo.travel.service.entity.TrackEntity;
import com.melmezo.travel.service.entity.TrackPhotoEntity;
import com.melmezo.travel.service.exception.ServiceException;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackParser extends BaseParser {

	/** The list under "tracks". */
	@Override
	public ArrayList<TrackEntity> executeToObject(InputStream in) throws ServiceException {
		ArrayList<TrackEntity> list = new ArrayList<TrackEntity>();
		JSONArray jsonArray = readResult(in).optJSONArray("tracks");
		// An absent "tracks" key, or one that is not an array, gives an empty list.
		if (jsonArray != null)
			for (int i = 0; i < jsonArray.length(); i++)
				list.add(toTrack(jsonArray.optJSONObject(i)));
		return list;
	}

	/** The single track under "track". */
	public TrackEntity executeToEntity(InputStream in) throws ServiceException {
		return toTrack(readResult(in).optJSONObject("track"));
	}

	static TrackEntity toTrack(JSONObject obj) {
		TrackEntity track = new TrackEntity();
		track.setId(obj.optString("id"));
		track.setUserId(obj.optString("userId"));
		track.setTitle(obj.optString("title"));
		track.setAddress(obj.optString("address"));
		track.setEvaluate(obj.optString("evaluate"));
		track.setLat(obj.optString("lat"));
		track.setLng(obj.optString("lng"));
		track.setbTime(obj.optString("bTime"));
		// A new list is built for every track and set at the end, replacing the entity's initial
		// empty list. With no "photos" array the list stays empty.
		ArrayList<TrackPhotoEntity> photoList = new ArrayList<TrackPhotoEntity>();
		JSONArray photos = obj.optJSONArray("photos");
		if (photos != null)
			for (int i = 0; i < photos.length(); i++)
				photoList.add(TrackPhotoParser.toTrackPhoto(photos.optJSONObject(i)));
		track.setPhotoList(photoList);
		return track;
	}
}
