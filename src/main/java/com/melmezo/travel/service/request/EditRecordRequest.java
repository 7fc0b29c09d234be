/*
 * Builds the multipart POST that sends changes to an existing record to the editRecord endpoint.
 * Only the record id is required. The record is identified by a recordId part rather than by
 * travel or user ids, and no picture part is sent. The caller sends the returned HttpPost.
 */
package com.melmezo.travel.service.request;

import android.text.TextUtils;

import com.melmezo.travel.service.entity.RecordEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class EditRecordRequest extends BasePostRequest {
	private String sessionId;
	private RecordEntity entity;

	/**
	 * Private so callers must use the two-argument constructor.
	 */
	private EditRecordRequest() {

	}

	public EditRecordRequest(String sessionId, RecordEntity entity) {
		this.sessionId = sessionId;
		this.entity = entity;
	}

	@Override
	public HttpPost executeToEntity() throws UnsupportedEncodingException {
		// The id is the only required field; an empty one is reported as
		// UnsupportedEncodingException, the method's declared exception.
		if (TextUtils.isEmpty(entity.getId()))
			throw new UnsupportedEncodingException("NullPointerException");

		HttpPost httpPost = new HttpPost("http://www.travel-service.example/Mobile/editRecord");

		MultipartEntity multiEntity = new MultipartEntity();
		multiEntity.addPart("sessionId", new StringBody(sessionId));
		// Values become text by appending "", so a null reference would be sent as "null". info
		// and placeName below instead map null to an empty string and use UTF-8.
		multiEntity.addPart("recordId", new StringBody(entity.getId() + ""));
		multiEntity.addPart("type", new StringBody(entity.getType() + ""));
		multiEntity.addPart("row", new StringBody(entity.getRow() + ""));
		multiEntity.addPart("layout", new StringBody(entity.getLayout() + ""));
		multiEntity.addPart("pos", new StringBody(entity.getPos() + ""));
		multiEntity.addPart("time", new StringBody(entity.getTime() + ""));
		multiEntity.addPart("day", new StringBody(entity.getDay() + ""));
		multiEntity.addPart("info", new StringBody(entity.getInfo() == null ? "" : entity.getInfo(), Charset.forName("UTF-8")));
		multiEntity.addPart("lat", new StringBody(entity.getLat() + ""));
		multiEntity.addPart("lng", new StringBody(entity.getLng() + ""));
		multiEntity.addPart("placeId", new StringBody(entity.getPlaceId() + ""));
		multiEntity.addPart("placeName", new StringBody(entity.getPlaceName() == null ? "" : entity.getPlaceName(), Charset.forName("UTF-8")));
		multiEntity.addPart("name", new StringBody(entity.getName() + ""));
		multiEntity.addPart("name", new StringBody(entity.getName() + ""));
		multiEntity.addPart("width", new StringBody(entity.getWidth() + ""));
		multiEntity.addPart("height", new StringBody(entity.getHeight() + ""));
		multiEntity.addPart("evaluate", new StringBody(entity.getEvaluate() + ""));
		multiEntity.addPart("commentCount", new StringBody(entity.getCommentCount() + ""));
		multiEntity.addPart("recommendCount", new StringBody(entity.getRecommendCount() + ""));
		multiEntity.addPart("zaned", new StringBody(entity.getZaned() + ""));
		multiEntity.addPart("commented", new StringBody(entity.getCommented() + ""));
		// Voice paths under "/Public" are not uploaded as local files
		if (!TextUtils.isEmpty(entity.getVoice())&&!entity.getVoice().startsWith("/Public")) {
			multiEntity.addPart("voice", new FileBody(new File(entity.getVoice())));
			multiEntity.addPart("duration", new StringBody("1"));
		}

		httpPost.setEntity(multiEntity);
		return httpPost;
	}
}
