/*
 * Maps the server's message-list answer to MsgEntity objects. toMsg does the mapping for each
 * message and is public static, so single message objects can reuse it.
 */
package com.melmezo.travel.service.parser;

import com.melmezo.travel.service.entity.MsgEntity;
import com.melmezo.travel.service.exception.ServiceException;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgParser extends BaseParser {

	/** The list under "msgs". */
	@Override
	public ArrayList<MsgEntity> executeToObject(InputStream in) throws ServiceException {
		ArrayList<MsgEntity> list = new ArrayList<MsgEntity>();
		JSONArray jsonArray = readResult(in).optJSONArray("msgs");
		// The null check sits in the loop condition, so a missing "msgs" array ends the loop at
		// once and an empty list comes back.
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
			list.add(toMsg(jsonArray.optJSONObject(i)));
		return list;
	}

	public static MsgEntity toMsg(JSONObject obj) {
		MsgEntity msg = new MsgEntity();
		msg.setId(obj.optString("id"));
		msg.setConversationId(obj.optString("conversationId"));
		msg.setFromUserId(obj.optString("fromUserId"));
		msg.setToUserId(obj.optString("toUserId"));
		msg.setUserName(obj.optString("userName"));
		msg.setUserFace(obj.optString("userFace"));
		msg.setContent(obj.optString("content"));
		msg.setVoice(obj.optString("voice"));
		// duration is the only numeric field here, and optInt gives 0 when it is missing or not a
		// number. status is kept as a string.
		msg.setDuration(obj.optInt("duration"));
		msg.setcTime(obj.optString("cTime"));
		msg.setStatus(obj.optString("status"));
		return msg;
	}
}
