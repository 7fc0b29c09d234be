/*
 * Reads a JSON response from the stream and turns each element of its "zans" array into a
 * ZansUserEntity, after checking the "ret" status field. A status other than 1 raises
 * ServiceException with the server's message, and any JSON structure error raises ServiceException
 * with code 57.
 */
package com.melmezo.travel.service.parser;

import android.text.TextUtils;
import android.util.Log;

import com.melmezo.travel.service.entity.ZansUserEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.utils.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZansParser extends BaseParser {

	@Override
	public ArrayList<ZansUserEntity> executeToObject(InputStream in) throws ServiceException {
		ArrayList<ZansUserEntity> list = new ArrayList<ZansUserEntity>();
		String jsonStr = StringUtils.converStreamToString(in);
		Log.i("msg", "jsonStr = " + jsonStr);
		try {
			JSONObject obj = new JSONObject(jsonStr);
			int errorCode = obj.getInt("ret");
			if (errorCode != 1) {
				// An empty msg gets a default text. A missing msg key instead throws
				// JSONException, which ends in the code-57 path.
				String errorMessage = obj.getString("msg");
				if (TextUtils.isEmpty(errorMessage))
					errorMessage = "Default Error Message!";
				throw new ServiceException(errorCode, errorMessage);
			}

			JSONArray jsonArray = obj.getJSONArray("zans");
			int count = jsonArray.length();
			// One element lacking any of the six keys aborts the whole parse, so no partial list
			// is returned.
			for (int i = 0; i < count; i++) {
				JSONObject userObj = jsonArray.getJSONObject(i);
				ZansUserEntity user = new ZansUserEntity();
				user.setId(userObj.getString("userId"));
				user.setUserName(userObj.getString("userName"));
				user.setUserFace(userObj.getString("userFace"));
				user.setcTime(userObj.getString("cTime"));
				user.setTravelId(userObj.getString("travelId"));
				user.setRecordId(userObj.getString("recordId"));
				list.add(user);
			}
		} catch (JSONException e) {
			throw new ServiceException(57, "");
		}

		return list;
	}

}
