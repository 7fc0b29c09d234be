/*
 * Posts one comment for a record through the shared post helper on httpManager. It then parses the
 * returned comment and stores it with setLatestCommentEntity before closing. A sending flag stops
 * a second tap from posting twice; it is cleared only from mHandler after a failure. post also
 * serves TrackNodeShowActivity for its edit and delete calls.
 */
package com.melmezo.travel.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melmezo.travel.R;
import com.melmezo.travel.common.ApiConstant;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.entity.CommentEntity;
import com.melmezo.travel.service.parser.CommentParser;
import com.melmezo.travel.service.net.BaseHttpGetConnector;
import com.melmezo.travel.service.parser.ResultParser;
import com.melmezo.travel.utils.ToastUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Writes a comment on the record of the extra "recordId". The comment posted is left in
 * preferences, where CommentActivity picks it up on resume.
 */
public class ReplyActivity extends BaseActivity {
	private EditText contentEdit;
	private String recordId;
	private CommonPreferenceDAO preferenceDAO;
	private boolean sending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply);
		recordId = getIntent().getStringExtra("recordId");
		preferenceDAO = new CommonPreferenceDAO(this);
		contentEdit = (EditText) findViewById(R.id.contentEditText);
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.submitImageViewButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String content = contentEdit.getText().toString().trim();
				if (TextUtils.isEmpty(content) || sending) {
					return;
				}
				// Set before the request starts and left set on success, because the screen closes
				// then. Only the failure path clears it, so the user can retry.
				sending = true;
				httpManager.submit(new Runnable() {
					@Override
					public void run() {
						try {
							// The record id is sent as photoId. If the response has no comment
							// object, optJSONObject gives null to CommentParser.
							JSONObject obj = post(ApiConstant.TRAVEL517_API_PHOTOCOMMENT, "sessionId",
									preferenceDAO.getSessionId(), "photoId", recordId, "content", content)
									.optJSONObject("comment");
							CommentEntity entity = CommentParser.toComment(obj);
							entity.setPhotoPath("no_display_photo");		// 和评论列表一样不显示头像
							// Stored from the worker thread before finish is posted, so the entry
							// is already in preferences when the previous screen resumes.
							preferenceDAO.setLatestCommentEntity(entity);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});
						} catch (Exception e) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									sending = false;
									ToastUtil.show(ReplyActivity.this, R.string.network_bad);
								}
							});
						}
					}
				});
			}
		});
	}

	/** Posts the name, value pairs as a form and gives the answer, ret 1. */
	static JSONObject post(String url, String... params) throws Exception {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		// Arguments are taken two at a time, as a name then a value. A trailing odd one is
		// dropped, so five arguments give two pairs.
		for (int i = 0; i + 1 < params.length; i += 2) {
			paramList.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		HttpPost httpPost = new HttpPost(url);
		// Form values are encoded as UTF-8 so that Chinese text reaches the server intact.
		httpPost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
		HttpResponse response = BaseHttpGetConnector.getHttpClient().execute(httpPost);
		// The whole body is read into memory before parsing, using the client from
		// BaseHttpGetConnector.
		return new ResultParser().executeToObject(new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity())));
	}
}
