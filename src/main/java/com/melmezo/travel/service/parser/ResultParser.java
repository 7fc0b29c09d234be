package com.melmezo.travel.service.parser;

import com.melmezo.travel.service.exception.ServiceException;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * For answers that carry no entity: gives the answer's JSON object (for single values such as
 * "travelId", "bg", "face", "count").
 */
public class ResultParser extends BaseParser {

	@Override
	public JSONObject executeToObject(InputStream in) throws ServiceException {
		return readResult(in);
	}
}
