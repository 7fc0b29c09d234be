/*
 * Provides a user search screen that lists matching users as the search box is edited; tapping a
 * result opens that user's home screen in UserHomeActivity. Each edit whose trimmed text is
 * non-empty submits a search to httpManager's background executor. Its result then replaces the
 * adapter's contents on the UI thread. The clear icon follows the box's text, and the soft
 * keyboard is requested half a second after creation from a Timer thread.
 */
package com.melmezo.travel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.FollowsListAdapter;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.entity.UserEntity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FriendSearchActivity extends BaseActivity {
	private ListView listView;
	private Button return_forward;
	private EditText look_content;
	private ImageView clean_look_name;
	private FollowsListAdapter adapter;
	private CommonPreferenceDAO dao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list_activity_look);
		dao = new CommonPreferenceDAO(this);
		ArrayList<UserEntity> list = new ArrayList<UserEntity>();
		// The adapter starts with an empty list and gets the stored session id and login user id.
		// It must exist before initView, which attaches it to the ListView.
		adapter = new FollowsListAdapter(this, list,mHandler,dao.getSessionId(),dao.getLoginUserId(),httpManager);
		initView();
		attachActionToView();
		// 弹出输入法
	     new Timer().schedule(new TimerTask() {
			
			@Override
			public void run() {
				// This runs on the Timer's own thread 500 ms after onCreate. By then
				// setContentView and initView have run, so look_content is already set.
				InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);    
				methodManager.showSoftInput(look_content, 0);
			}
		}, 500);
	}
	private void initView(){
		look_content = (EditText) findViewById(R.id.look_content);
		listView = (ListView) findViewById(R.id.display_frined_listview);
		return_forward = (Button) findViewById(R.id.return_forward);
		clean_look_name = (ImageView) findViewById(R.id.clean_look_name);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("userId",
						((UserEntity) (adapter.getItem(position))).getId());
				intent.setClass(FriendSearchActivity.this,
						UserHomeActivity.class);
				startActivity(intent);
			}
		});
	}
	private void attachActionToView(){
		return_forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendSearchActivity.this.finish();
			}
		});
		clean_look_name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setText("") fires onTextChanged, which sets the icon GONE; the next line then
				// leaves it INVISIBLE.
				look_content.setText("");
			    clean_look_name.setVisibility(View.INVISIBLE);
			}
		});
		look_content.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Whitespace-only text such as " " still shows the clear icon, even though no
				// search is sent for it.
				if (s != null && s.length() > 0) {
					clean_look_name.setVisibility(View.VISIBLE);
				} else {
					clean_look_name.setVisibility(View.GONE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				final String text = s.toString();
				String content = text.trim();
				// Blank or whitespace-only text sends no request, so the list keeps the last
				// results shown.
				if(!TextUtils.isEmpty(content)){
					// Every qualifying edit starts its own task, so typing "ab" can start two
					// searches. Whichever finishes last decides what the list shows.
					httpManager.submit(new Runnable() {
						
						@Override
						public void run() {
							TravelService service = new TravelService();
							// The query sent is the text as it was when this search started,
							// URL-encoded, not the trimmed copy.
							final ArrayList<UserEntity> list = service.invokeSearch(URLEncoder.encode(text));
							System.out.println("list:"+list);
							// The adapter is only changed on the UI thread, after the network call
							// has returned.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.clearAll();
									adapter.setFollowList(list);
									adapter.notifyDataSetChanged();
								}
							});
						}
					});
				}
			}
		});
	}
}
