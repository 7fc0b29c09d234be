package com.melmezo.travel.service.parser;

import android.text.TextUtils;

import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.utils.StringUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseParser {

	public abstract Object executeToObject(InputStream in) throws ServiceException;

	/**
	 * Reads the server's answer. Its "ret" other than 1 becomes ServiceException(ret, msg), an
	 * answer that is no JSON becomes ServiceException(57).
	 */
	protected JSONObject readResult(InputStream in) throws ServiceException {
		try {
			JSONObject obj = new JSONObject(StringUtils.converStreamToString(in));
			int errorCode = obj.getInt("ret");
			if (errorCode != 1) {
				String errorMessage = obj.optString("msg");
				if (TextUtils.isEmpty(errorMessage))
					errorMessage = "出错了，请重试";
				throw new ServiceException(errorCode, errorMessage);
			}
			return obj;
		} catch (JSONException e) {
			throw new ServiceException(57, "");
		}
	}
}
