/*
 * Reads the "version" object of a server answer into a VersionEntity. version, url and info are
 * copied as text, and size as an int that is 0 when absent.
 */
package com.melmezo.travel.service.parser;

import com.melmezo.travel.service.entity.VersionEntity;
import com.melmezo.travel.service.exception.ServiceException;

import java.io.InputStream;

import org.json.JSONObject;

public class VersionParser extends BaseParser {

	/** The version under "version". */
	@Override
	public VersionEntity executeToObject(InputStream in) throws ServiceException {
		JSONObject obj = readResult(in).optJSONObject("version");
		VersionEntity version = new VersionEntity();
		version.setVersion(obj.optString("version"));
		version.setUrl(obj.optString("url"));
		version.setSize(obj.optInt("size"));
		version.setInfo(obj.optString("info"));
		return version;
	}
}
