/*
 * Routes each button to a friend-finding screen: name search, phone contacts, or the friend list
 * of one of four social networks. A network button opens the list only when that network is
 * already bound. Otherwise it starts authorization and remembers the type in authType, and
 * onResume opens the list once binding has succeeded.
 */
package com.melmezo.travel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melmezo.travel.R;
import com.melmezo.travel.common.share.ShareBindManager;

/**
 * 找朋友：按名字搜索、通讯录、以及新浪/QQ/人人/豆瓣的好友（未绑定时先授权）
 */
public class FindFriendActivity extends BaseActivity {

	private ShareBindManager shareBindManager;
	/** 正在授权的账号类型，没有时为0 */
	private int authType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findfriend_view);
		shareBindManager = new ShareBindManager(this);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.find_friend_search_text:
					startActivity(new Intent(FindFriendActivity.this, FriendSearchActivity.class));
					break;
				case R.id.find_friend_telphone_text:
					startActivity(new Intent(FindFriendActivity.this, CallFriendActivity.class));
					break;
				// Each network button passes its own type code, which is checked against the
				// bindings and then handed to FriendListActivity.
				case R.id.find_friend_sina_text:
					openSnsFriend(10);
					break;
				case R.id.find_friend_renren_text:
					openSnsFriend(11);
					break;
				case R.id.find_friend_qq_text:
					openSnsFriend(13);
					break;
				case R.id.find_friend_douban_text:
					openSnsFriend(15);
					break;
				default:
					break;
				}
			}
		};
		findViewById(R.id.find_friend_search_text).setOnClickListener(listener);
		findViewById(R.id.find_friend_telphone_text).setOnClickListener(listener);
		findViewById(R.id.find_friend_sina_text).setOnClickListener(listener);
		findViewById(R.id.find_friend_qq_text).setOnClickListener(listener);
		findViewById(R.id.find_friend_renren_text).setOnClickListener(listener);
		findViewById(R.id.find_friend_douban_text).setOnClickListener(listener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从授权界面回来，绑定成功时打开好友列表
		if (authType != 0 && shareBindManager.getBindShare(authType) != null)
			openSnsFriend(authType);
		// Cleared whether or not binding succeeded, so only the first resume after an
		// authorization can open the list.
		authType = 0;
	}

	/**
	 * FriendListActivity读取已绑定的账号，所以未绑定时先授权，回来后再打开
	 */
	private void openSnsFriend(int type) {
		if (shareBindManager.getBindShare(type) == null) {
			authType = type;
			shareBindManager.openShareOAuth(type, true);
			return;
		}
		Intent intent = new Intent(this, FriendListActivity.class);
		intent.putExtra(FriendListActivity.TYPE, type);
		startActivity(intent);
	}

}
