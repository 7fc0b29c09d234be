/*
 * Turns the server's app-list answer into AppEntity objects, copying five string fields from each
 * entry.
 */
package com.melmezo.travel.service.parser;

import com.melmezo.travel.service.entity.AppEntity;
import com.melmezo.travel.service.exception.ServiceException;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppParser extends BaseParser {

	/** The list under "apps". */
	@Override
	public ArrayList<AppEntity> executeToObject(InputStream in) throws ServiceException {
		ArrayList<AppEntity> list = new ArrayList<AppEntity>();
		JSONArray jsonArray = readResult(in).optJSONArray("apps");
		// A missing "apps" key, or one that is not an array, gives an empty list rather than an
		// error.
		if (jsonArray != null)
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.optJSONObject(i);
				AppEntity app = new AppEntity();
				// optString gives an empty string for a missing key, so an absent field stays
				// empty instead of failing.
				app.setId(obj.optString("id"));
				app.setName(obj.optString("name"));
				app.setIcon(obj.optString("icon"));
				app.setInfo(obj.optString("info"));
				app.setUrl(obj.optString("url"));
				list.add(app);
			}
		return list;
	}
}
