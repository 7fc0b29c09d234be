/*
 * Maps the server's place-list answer to PlaceEntity objects. Every field is read as a string,
 * counts and coordinates included, so photoCount and travelCount keep the server's text. An absent
 * count becomes an empty string rather than 0.
 */
package com.melmezo.travel.service.parser;

import com.melmezo.travel.service.entity.PlaceEntity;
import com.melmezo.travel.service.exception.ServiceException;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceParser extends BaseParser {

	/** The list under "places". */
	@Override
	public ArrayList<PlaceEntity> executeToObject(InputStream in) throws ServiceException {
		ArrayList<PlaceEntity> list = new ArrayList<PlaceEntity>();
		JSONArray jsonArray = readResult(in).optJSONArray("places");
		// No "places" array means an empty list.
		if (jsonArray != null)
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.optJSONObject(i);
				PlaceEntity place = new PlaceEntity();
				place.setId(obj.optString("id"));
				place.setTitle(obj.optString("title"));
				place.setCover(obj.optString("cover"));
				place.setInfo(obj.optString("info"));
				place.setPhotoCount(obj.optString("photoCount"));
				place.setTravelCount(obj.optString("travelCount"));
				place.setLat(obj.optString("lat"));
				place.setLng(obj.optString("lng"));
				list.add(place);
			}
		return list;
	}
}
