/*
 * Shows the phone's contacts, filtered by the search box, below the contacts the server reports as
 * users of the app. A worker thread reads the contacts and posts them to the UI first. The same
 * thread then sends their cleaned numbers to the friend lookup API and posts the users it returns.
 * The adapter reads both lists as one sequence with users first: tapping a user row opens that
 * user's home, and a contact row offers an SMS invite through its right-hand icon.
 */
package com.melmezo.travel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.ApiConstant;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.entity.PhoneContactsEntity;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.net.BaseHttpGetConnector;
import com.melmezo.travel.service.parser.UserParser;
import com.melmezo.travel.utils.ObtainPhoneContacts;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 通讯录好友：已在用本应用的（cellfriend）排在前面，点击看主页；其余联系人可以短信邀请
 */
public class CallFriendActivity extends BaseActivity {

	/**
	 * Replaced on the UI thread when the lookup answers; the search box does not filter it.
	 */
	private ArrayList<UserEntity> users = new ArrayList<UserEntity>();
	/**
	 * Every contact read from the phone; contacts holds the subset that matches the search text.
	 */
	private List<PhoneContactsEntity> allContacts = new ArrayList<PhoneContactsEntity>();
	private ArrayList<PhoneContactsEntity> contacts = new ArrayList<PhoneContactsEntity>();
	private EditText searchEdit;

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// Users come first. With 2 users and 5 contacts the count is 7, and position 3 maps to
			// contacts.get(1).
			return users.size() + contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return position < users.size() ? users.get(position) : contacts.get(position - users.size());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated for every position, so listeners and texts from an earlier
			// row never carry over.
			View view = LayoutInflater.from(CallFriendActivity.this).inflate(R.layout.friend_list_show_mobile, null);
			ImageLoadView photoImage = (ImageLoadView) view.findViewById(R.id.friend_item_photo_image);
			TextView nameText = (TextView) view.findViewById(R.id.friend_item_name_text);
			TextView infoText = (TextView) view.findViewById(R.id.online_user_list_item_textview);
			ImageView rightImage = (ImageView) view.findViewById(R.id.friend_item_right_image);
			Object item = getItem(position);
			if (item instanceof UserEntity) {
				UserEntity user = (UserEntity) item;
				photoImage.setImageUrl(user.getFace(), mHandler);
				nameText.setText(user.getName());
				// User rows only show an arrow; their tap is handled by the list's item click
				// listener.
				rightImage.setImageResource(R.drawable.right);
			} else {
				final PhoneContactsEntity contact = (PhoneContactsEntity) item;
				if (contact.getPhoto() != null)
					photoImage.setImageBitmap(contact.getPhoto());
				nameText.setText(contact.getName());
				infoText.setText(contact.getNumber());
				// The invite goes to the number of the contact captured for this row.
				rightImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						invite(contact.getNumber());
					}
				});
			}
			return view;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_friend_activity);

		ListView listView = (ListView) findViewById(R.id.display_frined_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = adapter.getItem(position);
				// Contact rows do nothing on an item tap; they are reached only through their
				// invite icon.
				if (item instanceof UserEntity) {
					Intent intent = new Intent(CallFriendActivity.this, UserHomeActivity.class);
					intent.putExtra("userId", ((UserEntity) item).getId());
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		searchEdit = (EditText) findViewById(R.id.call_friend_edittext);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				filterContacts();
			}
		});
		loadContacts();
	}

	// 按名字过滤联系人（不区分大小写）
	private void filterContacts() {
		String key = searchEdit.getText().toString().trim().toLowerCase();
		contacts.clear();
		for (PhoneContactsEntity contact : allContacts) {
			// An empty key keeps every contact; otherwise a contact needs a non-null name that
			// contains the key.
			if (key.length() == 0 || (contact.getName() != null && contact.getName().toLowerCase().contains(key)))
				contacts.add(contact);
		}
		adapter.notifyDataSetChanged();
	}

	private void loadContacts() {
		final String sessionId = new CommonPreferenceDAO(this).getSessionId();
		httpManager.submit(new Runnable() {
			public void run() {
				final List<PhoneContactsEntity> list;
				try {
					list = ObtainPhoneContacts.getPhoneContacts(CallFriendActivity.this);
				} catch (Exception e) {
					// If the contacts cannot be read, neither the list update nor the friend
					// lookup runs.
					e.printStackTrace();
					return;
				}
				// Contacts are posted before the lookup, so the list appears without waiting for
				// the network.
				mHandler.post(new Runnable() {
					public void run() {
						allContacts = list;
						filterContacts();
					}
				});
				StringBuilder phones = new StringBuilder();
				for (PhoneContactsEntity contact : list) {
					if (TextUtils.isEmpty(contact.getNumber()))
						continue;
					if (phones.length() > 0)
						phones.append(",");
					// Spaces and hyphens are stripped and the numbers are joined with commas, so
					// "12 34-5" and "678" become "12345,678". Contacts without a number are
					// skipped.
					phones.append(contact.getNumber().replaceAll("[\\s-]", ""));
				}
				// With no usable number the lookup request is not sent.
				if (phones.length() == 0)
					return;
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("sessionId", sessionId));
					params.add(new BasicNameValuePair("phones", phones.toString()));
					HttpPost httpPost = new HttpPost(ApiConstant.TRAVEL517_API_CELLFRIEND);
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					// The whole response body is read into memory before UserParser turns it into
					// users.
					HttpResponse response = BaseHttpGetConnector.getHttpClient().execute(httpPost);
					final ArrayList<UserEntity> userList = new UserParser().executeToObject(new ByteArrayInputStream(
							EntityUtils.toByteArray(response.getEntity())));
					mHandler.post(new Runnable() {
						public void run() {
							users = userList;
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					// A failed lookup only logs, leaving the user rows empty while the contacts
					// still show.
					e.printStackTrace();
				}
			}
		});
	}

	// 短信邀请
	private void invite(String number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.putExtra("sms_body", "快来和我一起用" + getString(R.string.app_name));
		startActivity(intent);
	}
}
