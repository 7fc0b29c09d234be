/*
 * Shows two tabs on one screen: system notifications and private-message conversations, each with
 * its own ListView and adapter. onCreate wires both lists and the two tab headers, then fetches
 * the notifications. The messages are fetched only when their tab is chosen, and again on each
 * resume while that tab stays chosen. Each fetch runs on httpManager and passes its list back
 * through mHandler, where the adapter is refilled and NoticeUtil recounts the unread badge.
 * Tapping a notification marks it read in the list and opens its user or travel; tapping a
 * conversation opens MsgDetailActivity.
 */
package com.melmezo.travel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.MsgListAdapter;
import com.melmezo.travel.common.adapter.NotifyListAdapter;
import com.melmezo.travel.common.notice.NoticeUtil;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.entity.MsgEntity;
import com.melmezo.travel.service.entity.NotifyEntity;

import java.util.ArrayList;

/**
 * 通知列表：未读的带红点，点击打开相关的游记或关注者的主页；私信标签列出对话，点击打开对话
 */
public class NotifyActivity extends BaseActivity {

	private NotifyListAdapter adapter;
	private MsgListAdapter msgAdapter;
	/** 私信标签是否显示 */
	private boolean msgShown = false;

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
				// position indexes the adapter's current data source, so this entity is the same
				// object the row draws. Setting status to "1" changes only this in-memory copy,
				// and notifyDataSetChanged then redraws the row without its red dot.
				NotifyEntity entity = adapter.getDataSource().get(position);
				entity.setStatus("1");
				adapter.notifyDataSetChanged();
				openNotify(entity);
			}
		});
		ListView msgListView = (ListView) findViewById(R.id.msgListview);
		msgAdapter = new MsgListAdapter(this, mHandler);
		msgListView.setAdapter(msgAdapter);
		msgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(NotifyActivity.this, MsgDetailActivity.class);
				intent.putExtra("userId", new CommonPreferenceDAO(NotifyActivity.this).getLoginUserId());
				intent.putExtra("conversationId", ((MsgEntity) msgAdapter.getItem(position)).getConversationId());
				startActivity(intent);
			}
		});
		findViewById(R.id.notifyTextView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTab(false);
			}
		});
		findViewById(R.id.msgTextView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTab(true);
			}
		});
		// Only the notification tab loads at start. msgShown is still false here, so the onResume
		// that follows onCreate fetches nothing more.
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从对话回来时重新读取，已读的对话不再带红点
		if (msgShown)
			loadMsgs();
	}

	/**
	 * 切换系统通知和私信两个标签
	 */
	private void showTab(boolean msg) {
		msgShown = msg;
		// The lists swap with GONE, so the hidden list takes no space, while the arrows use
		// INVISIBLE and keep their room in the header. A background resource of 0 clears the
		// unselected tab's highlight. Each switch to the message tab refetches, even when that tab
		// is already shown.
		findViewById(R.id.notifyListview).setVisibility(msg ? View.GONE : View.VISIBLE);
		findViewById(R.id.msgListview).setVisibility(msg ? View.VISIBLE : View.GONE);
		findViewById(R.id.notifyArrowImageView).setVisibility(msg ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.msgArrowImageView).setVisibility(msg ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.notifyTextView).setBackgroundResource(msg ? 0 : R.drawable.notify_title_left_selected);
		findViewById(R.id.msgTextView).setBackgroundResource(msg ? R.drawable.notify_title_right_selected : 0);
		if (msg)
			loadMsgs();
	}

	/**
	 * 私信对话列表，最新的在前
	 */
	private void loadMsgs() {
		final String sessionId = new CommonPreferenceDAO(this).getSessionId();
		httpManager.submit(new Runnable() {
			public void run() {
				try {
					// The list is built on the worker thread. Only the adapter swap and the badge
					// recount are posted to mHandler, so the adapter sees the whole new list in
					// one step.
					final ArrayList<MsgEntity> list = new TravelService().invokeMsgs(sessionId, 50, 1);
					mHandler.post(new Runnable() {
						public void run() {
							msgAdapter.setDataSource(list);
							msgAdapter.notifyDataSetChanged();
							NoticeUtil.updateNoticeNum(NotifyActivity.this);
						}
					});
				} catch (Exception e) {
					showNetworkBad(e);
				}
			}
		});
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
					showNetworkBad(e);
				}
			}
		});
	}

	/**
	 * Called from worker threads. The stack trace prints there, but the toast is posted through
	 * mHandler.
	 */
	private void showNetworkBad(Exception e) {
		e.printStackTrace();
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(NotifyActivity.this, R.string.network_bad, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 关注通知打开对方主页，系统通知不跳转，其余打开游记（定位到记录和评论）
	 */
	private void openNotify(NotifyEntity entity) {
		String action = entity.getAction();
		Intent intent;
		// Follow actions open the other user's home by userId, whatever else the entity holds; for
		// example, action "siteFriend" with a travelId still goes to UserHomeActivity.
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
			// There is nothing to open, but the tap has already marked the entry read.
			return;
		}
		startActivity(intent);
	}

}
