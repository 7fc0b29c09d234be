/*
 * Reads a login answer into a LoginEntity: the session id string, plus the user object mapped by
 * UserParser.toUser.
 */
package com.melmezo.travel.service.parser;

import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.exception.ServiceException;

import java.io.InputStream;

import org.json.JSONObject;

public class LoginParser extends BaseParser {

	@Override
	public LoginEntity executeToObject(InputStream in) throws ServiceException {
		JSONObject obj = readResult(in);
		LoginEntity entity = new LoginEntity();
		// A missing sessionId gives an empty string, not an error.
		entity.setSessionId(obj.optString("sessionId"));
		entity.setUser(UserParser.toUser(obj.optJSONObject("user")));
		return entity;
	}
}
