/*
 * Reads the like answer straight from the whole stream as one JSON object instead of going through
 * readResult, and returns ret as the result.
 */
package com.melmezo.travel.service.parser;

import android.text.TextUtils;

import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.utils.StringUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the answer's ret: 1 when a like was added, 2 when it was removed.
 */
public class ZanParser extends BaseParser {

	@Override
	public Integer executeToObject(InputStream in) throws ServiceException {
		try {
			JSONObject obj = new JSONObject(StringUtils.converStreamToString(in));
			int ret = obj.getInt("ret");
			// Any ret other than 1 or 2 is an error. The server's msg, or the fixed fallback text
			// when msg is empty, goes into the ServiceException with ret as its code.
			if (ret != 1 && ret != 2) {
				String errorMessage = obj.optString("msg");
				if (TextUtils.isEmpty(errorMessage))
					errorMessage = "出错了，请重试";
				throw new ServiceException(ret, errorMessage);
			}
			return ret;
		} catch (JSONException e) {
			// Text that is not JSON, or an answer without an int ret, ends as code 57 with an
			// empty message.
			throw new ServiceException(57, "");
		}
	}
}
