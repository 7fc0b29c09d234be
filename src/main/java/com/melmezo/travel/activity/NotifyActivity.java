package com.melmezo.travel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.NotifyListAdapter;
import com.melmezo.travel.common.notice.NoticeUtil;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.entity.NotifyEntity;

import java.util.ArrayList;

/**
 * 通知列表：未读的带红点，点击打开相关的游记或关注者的主页
 */
public class NotifyActivity extends BaseActivity {

	private NotifyListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notify_view);

		ListView listView = (ListView) findViewById(R.id.notifyListview);
		adapter = new NotifyListAdapter(this, new ArrayList<NotifyEntity>(), mHandler);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NotifyEntity entity = adapter.getDataSource().get(position);
				entity.setStatus("1");
				adapter.notifyDataSetChanged();
				openNotify(entity);
			}
		});
		loadData();
	}

	private void loadData() {
		final String sessionId = new CommonPreferenceDAO(this).getSessionId();
		httpManager.submit(new Runnable() {
			public void run() {
				try {
					final ArrayList<NotifyEntity> list = new TravelService().invokeNotify(sessionId, 50, 1);
					mHandler.post(new Runnable() {
						public void run() {
							adapter.setDataSource(list);
							adapter.notifyDataSetChanged();
							// 服务器已将这些通知标为已读，更新未读数
							NoticeUtil.updateNoticeNum(NotifyActivity.this);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(NotifyActivity.this, R.string.network_bad, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/**
	 * 关注通知打开对方主页，系统通知不跳转，其余打开游记（定位到记录和评论）
	 */
	private void openNotify(NotifyEntity entity) {
		String action = entity.getAction();
		Intent intent;
		if ("addFriend".equals(action) || "siteFriend".equals(action)) {
			intent = new Intent(this, UserHomeActivity.class);
			intent.putExtra("userId", entity.getUserId());
		} else if (!TextUtils.isEmpty(entity.getTravelId())) {
			intent = new Intent(this, TravelDetailSimpleActivity.class);
			intent.putExtra("travelId", entity.getTravelId());
			if (!TextUtils.isEmpty(entity.getRecordId()))
				intent.putExtra("recordId", entity.getRecordId());
			if (!TextUtils.isEmpty(entity.getCommentId()))
				intent.putExtra("commentId", entity.getCommentId());
		} else {
			return;
		}
		startActivity(intent);
	}

}
