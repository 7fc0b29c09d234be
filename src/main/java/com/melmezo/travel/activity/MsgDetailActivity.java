/*
 * Shows one private conversation and sends new text or voice messages in it. The other user's id
 * comes from the extras or is derived from the conversation id. Their name comes from the local
 * user table and later from the loaded messages. Loading and sending run on the shared task
 * manager; each posts its list changes back through mHandler and shows errors as toasts through
 * the same handler.
 */
package com.melmezo.travel.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.common.ApiConstant;
import com.melmezo.travel.common.adapter.MsgDetailAdapter;
import com.melmezo.travel.common.notice.NoticeUtil;
import com.melmezo.travel.common.voice.VoiceDialog;
import com.melmezo.travel.common.voice.VoiceRecorderListener;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.MsgEntity;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.net.BaseHttpGetConnector;
import com.melmezo.travel.service.parser.MsgParser;
import com.melmezo.travel.service.parser.ResultParser;
import com.melmezo.travel.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * 私信对话：extras "userId"（登录用户）、"anOtherUid"（对方）、"conversationId"（可为空），
 * 显示对话并发送文字或语音
 */
public class MsgDetailActivity extends BaseActivity {

	private String userId;
	private String anOtherUid;
	private String conversationId;
	/**
	 * Read once from preferences and sent with every request.
	 */
	private String sessionId;

	private MsgDetailAdapter adapter;
	private ListView listView;
	private EditText contentEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_detail_view);

		Bundle extras = getIntent().getExtras();
		userId = extras.getString("userId");
		anOtherUid = extras.getString("anOtherUid");
		conversationId = extras.getString("conversationId");
		sessionId = new CommonPreferenceDAO(this).getSessionId();
		// 只有对话id时，对方是其中不是自己的那个（"小id_大id"）
		if (TextUtils.isEmpty(anOtherUid) && !TextUtils.isEmpty(conversationId)) {
			String[] uids = conversationId.split("_");
			// With userId "12" and conversationId "12_34" the other user is "34"; with userId "34"
			// it is "12".
			anOtherUid = uids[0].equals(userId) ? uids[uids.length - 1] : uids[0];
		}

		UserEntity other = new UserDAO(this).getOne(null, "id = ?", new String[] { anOtherUid });
		// The name keeps the layout's text when the other user is not in the local table; loadMsgs
		// may fill it in later.
		if (other != null)
			((TextView) findViewById(R.id.nameTextView)).setText(other.getName());

		listView = (ListView) findViewById(R.id.msgContentListView);
		// Starts empty; loadMsgs replaces the source and sendMsg appends to it.
		adapter = new MsgDetailAdapter(this, new ArrayList<MsgEntity>(), mHandler);
		listView.setAdapter(adapter);
		contentEditText = (EditText) findViewById(R.id.contentEditText);

		findViewById(R.id.msg_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.submitImageViewButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = contentEditText.getText().toString();
				// Text is sent untrimmed; only content that StringUtils.isNone rejects is dropped.
				if (StringUtils.isNone(content))
					return;
				sendMsg(content, null, 0);
			}
		});
		findViewById(R.id.voiceButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new VoiceDialog(MsgDetailActivity.this, new VoiceRecorderListener() {
					public void onStart() {
					}

					public void onComplete(String voicePath, int timeCount) {
						// A voice message goes out with empty text content plus the recorded file
						// and its length.
						sendMsg("", voicePath, timeCount);
					}

					public void onCancel() {
					}

					public void onFailure(ServiceException e) {
					}
				}).show();
			}
		});
		loadMsgs();
	}

	private void loadMsgs() {
		httpManager.submit(new Runnable() {
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("sessionId", sessionId));
					// Requests only the first page, of up to 100 messages.
					params.add(new BasicNameValuePair("count", "100"));
					params.add(new BasicNameValuePair("page", "1"));
					params.add(new BasicNameValuePair("anOtherUid", anOtherUid));
					// The conversation id is optional; the other user's id is always sent.
					if (!TextUtils.isEmpty(conversationId))
						params.add(new BasicNameValuePair("conversationId", conversationId));
					HttpPost httpPost = new HttpPost(ApiConstant.TRAVEL517_API_MSG);
					httpPost.setEntity(new UrlEncodedFormEntity(params, Charset.forName("UTF-8")));
					JSONArray array = new ResultParser().executeToObject(execute(httpPost)).optJSONArray("msgs");
					final ArrayList<MsgEntity> list = new ArrayList<MsgEntity>();
					// A missing "msgs" array yields an empty list instead of an error.
					for (int i = 0; array != null && i < array.length(); i++)
						list.add(MsgParser.toMsg(array.optJSONObject(i)));
					mHandler.post(new Runnable() {
						public void run() {
							adapter.setDataSource(list);
							adapter.notifyDataSetChanged();
							// Scrolls to the last message, or to index -1 for an empty list. The
							// name is then set from each message sent by the other user, so the
							// last such message wins.
							listView.setSelection(adapter.getCount() - 1);
							// 对方不在本地的用户表中时，名字取自对方的私信
							for (MsgEntity msg : list)
								if (msg.getFromUserId().equals(anOtherUid))
									((TextView) findViewById(R.id.nameTextView)).setText(msg.getUserName());
							// 服务器已将对话标为已读
							NoticeUtil.updateNoticeNum(MsgDetailActivity.this);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Parsing and network errors alike end in a generic toast, and the list keeps
					// its previous contents.
					showToast(getString(R.string.network_bad));
				}
			}
		});
	}

	/**
	 * 发送私信；voicePath为null时只发文字
	 */
	private void sendMsg(final String content, final String voicePath, final int duration) {
		httpManager.submit(new Runnable() {
			public void run() {
				try {
					Charset utf8 = Charset.forName("UTF-8");
					MultipartEntity entity = new MultipartEntity();
					entity.addPart("sessionId", new StringBody(sessionId, utf8));
					entity.addPart("toUserId", new StringBody(anOtherUid, utf8));
					entity.addPart("content", new StringBody(content, utf8));
					if (voicePath != null) {
						entity.addPart("voice", new FileBody(new File(voicePath)));
						entity.addPart("duration", new StringBody(duration + "", utf8));
					}
					HttpPost httpPost = new HttpPost(ApiConstant.TRAVEL517_API_ADDMSG);
					httpPost.setEntity(entity);
					// The server's "message" object is parsed into the entry appended locally, so
					// no reload is needed after sending.
					final MsgEntity msg = MsgParser.toMsg(new ResultParser().executeToObject(execute(httpPost)).optJSONObject(
							"message"));
					mHandler.post(new Runnable() {
						public void run() {
							// Only a text send clears the input, so a draft typed before recording
							// a voice message is kept.
							if (voicePath == null)
								contentEditText.setText("");
							adapter.getDataSource().add(msg);
							adapter.notifyDataSetChanged();
							listView.setSelection(adapter.getCount() - 1);
						}
					});
				} catch (ServiceException e) {
					// A ServiceException shows its own message; other failures show the generic
					// network text.
					showToast(e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					showToast(getString(R.string.network_bad));
				}
			}
		});
	}

	private InputStream execute(HttpPost httpPost) throws Exception {
		HttpResponse response = BaseHttpGetConnector.getHttpClient().execute(httpPost);
		// Reads the whole body into memory and returns it as a stream for ResultParser.
		return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
	}

	private void showToast(final String text) {
		// Posted through mHandler because the callers run on task threads and a toast must be
		// shown from the UI thread.
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(MsgDetailActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
