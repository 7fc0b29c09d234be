/*
 * Maps the server's notification-list answer to NotifyEntity objects. Each entry gets thirteen
 * string fields, all read with optString.
 */
package com.melmezo.travel.service.parser;

import com.melmezo.travel.service.entity.NotifyEntity;
import com.melmezo.travel.service.exception.ServiceException;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifyParser extends BaseParser {

	/** The list under "notifies". */
	@Override
	public ArrayList<NotifyEntity> executeToObject(InputStream in) throws ServiceException {
		ArrayList<NotifyEntity> list = new ArrayList<NotifyEntity>();
		// A missing "notifies" key, or one that is not an array, gives an empty list.
		JSONArray jsonArray = readResult(in).optJSONArray("notifies");
		if (jsonArray != null)
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.optJSONObject(i);
				NotifyEntity notify = new NotifyEntity();
				notify.setId(obj.optString("id"));
				notify.setUserId(obj.optString("userId"));
				notify.setUserName(obj.optString("userName"));
				notify.setUserFace(obj.optString("userFace"));
				notify.setAction(obj.optString("action"));
				notify.setTitle(obj.optString("title"));
				notify.setInfo(obj.optString("info"));
				notify.setPic(obj.optString("pic"));
				notify.setStatus(obj.optString("status"));
				notify.setcTime(obj.optString("cTime"));
				// travelId, recordId and commentId are copied as they are. An entry without one of
				// these keys gets an empty string for it.
				notify.setTravelId(obj.optString("travelId"));
				notify.setRecordId(obj.optString("recordId"));
				notify.setCommentId(obj.optString("commentId"));
				list.add(notify);
			}
		return list;
	}
}
