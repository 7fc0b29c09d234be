/*
 * Hosts one child activity at a time inside the container FrameLayout, chosen by a position from
 * the sliding-menu list or the "pos" extra. Each switch swaps the embedded view, closes the menu,
 * marks the selected list item and refreshes the notice badge. A NEW_NOTICE receiver registered in
 * init and unregistered in onDestroy refreshes the badge whenever the stored notice count changes.
 * The menu and the transparent button are held in static fields so other classes can open, close
 * or toggle them.
 */
package com.melmezo.travel.activity;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.NavagitionAdapter;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.views.MySlidingMenuView;

public class MainActivity extends ActivityGroup {

	private FrameLayout container = null;

	/**
	 * The static field is reassigned on every onCreate, so it refers to the menu of the most
	 * recently created instance.
	 */
	public static MySlidingMenuView slidingMenu; // 侧滑菜单
	private static Button rightTransparentButton; // 侧滑时右边的透明按钮
	private NavagitionAdapter navagitionAdapter; // 侧滑和底部导航控制

	private ListView navigationListView;
	private long exitTime = 0;

	public static final String NEW_NOTICE = "newnotice"; // 新消息的标识字符串

	private BroadcastReceiver newNotice = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateNoticeNum();
		}
	};

	private View transparentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		container = (FrameLayout) findViewById(R.id.container);
		MySlidingMenuView.SLIDING_MENU_STATE = 0; // slide关闭
		slidingMenu = (MySlidingMenuView) findViewById(R.id.sliding_menu);
		navigationListView = (ListView) findViewById(R.id.navigationListView);

		navagitionAdapter = new NavagitionAdapter(this);
		rightTransparentButton = (Button) findViewById(R.id.navigationRightTransparentBtn);

		init();
	}

	// 初始化事件
	private void init() {
		// Without a "pos" extra the default 4 opens HomeActivity.
		int pos = getIntent().getIntExtra("pos", 4);
		navigationListView.setAdapter(navagitionAdapter);
		updateContent(pos);
		rightTransparentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rightTransparentButton.setVisibility(View.INVISIBLE);
				slidingMenu.closeMenu();
			}
		});
		navigationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CommonPreferenceDAO cpd = new CommonPreferenceDAO(getApplicationContext());
				boolean isLogin = cpd.isLogined();
				if (isLogin) {
					updateContent(position); // 如果是登录的情况下就直接调用updateContent(position)方法直接往容器内部添加
				} else { // 如果为未登录，则需要去判断当前position的值是否大于等于3，如果是，则显示当前position的内容，否则显示LoginActivity页面
					// When logged out, positions 0 to 2 open LoginActivity and leave the container
					// unchanged; for example, tapping position 1 shows the login screen instead of
					// FindFriendActivity.
					if (position >= 3) {
						updateContent(position);
					} else {
						Intent intent = new Intent(MainActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				}
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction(NEW_NOTICE);
		registerReceiver(newNotice, filter);
	}

	// 更新容器中的内容
	public void updateContent(int pos) {
		// Removing the old view first keeps exactly one child in the container, which
		// updateNoticeNum relies on.
		container.removeAllViews();
		Intent intent;
		switch (pos) {
		case 0:
			intent = new Intent(this, NotifyActivity.class);
			break;
		case 1:
			intent = new Intent(this, FindFriendActivity.class);
			break;
		case 2:
			intent = new Intent(this, SettingActivity.class);
			break;
		case 3:
			intent = new Intent(this, MineActivity.class);
			break;
		case 4:
			intent = new Intent(this, HomeActivity.class);
			break;
		default:
			intent = new Intent(this, HomeActivity.class);
			break;
		}
		// 向容器中添加Activity
		container.addView(getLocalActivityManager().startActivity("Module1", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
		rightTransparentButton.setVisibility(View.INVISIBLE);
		slidingMenu.closeMenu();
		navagitionAdapter.setSelectedIndex(pos);
		navagitionAdapter.notifyDataSetChanged();

		// Must come after addView because the badge is looked up inside the newly added child.
		updateNoticeNum();
	}

	// 单击底部按钮时
	public void onNaviBtnClick(View v) {
		switch (v.getId()) {
		case R.id.botLeftBtn: // 左侧按钮
			slidingMenu.openMenu();
			break;
		default:
			break;
		}
	}

	// 更新侧滑菜单的消息数目
	private void updateNoticeNum() {
		CommonPreferenceDAO cpd = new CommonPreferenceDAO(getApplicationContext());
		int num = cpd.getNoticeNum();

		// init calls updateContent before registering the receiver, so a child always exists here.
		// textView is null when the child's layout has no badge view.
		TextView textView = (TextView) container.getChildAt(0).findViewById(R.id.bottomNoticeText);
		if (textView != null) {
			// A count of 0 hides the badge; for example, 3 shows the text "3".
			if (num == 0) {
				textView.setVisibility(View.INVISIBLE);
			} else {
				textView.setText(num + "");
				textView.setVisibility(View.VISIBLE);
			}
		}
		// Redraws the navigation rows so they reflect the current state after a count change.
		BaseAdapter adapter = (BaseAdapter) navigationListView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 当按下back键的时候执行以下代码：
			// With isShow true, the first Back press shows a prompt and records the time, and a
			// second press within 1000 ms exits the process. For example, presses at 5000 and 5600
			// ms exit, while a second press at 6200 ms only prompts again. Otherwise Back opens
			// the menu.
			if (MySlidingMenuView.isShow) { // 当前显示侧滑就直接退出
				long currentTime = System.currentTimeMillis();
				if (currentTime - exitTime > 1000) { // 当点击时间间隔大于1000ms时显示提示语
					Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
					exitTime = currentTime;
				} else { // 小于1000ms时直接退出
					System.exit(0);
				}
				// result is still false, and super.onKeyDown is skipped, so the default Back
				// handling never runs on these paths.
				return result;
			} else {
				if (slidingMenu != null) { // 打开侧滑
					slidingMenu.openMenu();
					return result;
				}
			}
		}
		result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * Both static setters act on the button of the most recently created MainActivity.
	 */
	public static void setVisible() {
		rightTransparentButton.setVisibility(View.VISIBLE);
	}

	public static void setInvisible() {
		rightTransparentButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in init; removing either one leaves the registration
		// unbalanced.
		unregisterReceiver(newNotice);
		super.onDestroy();
	}

}
