package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.os.Handler;

import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.net.HttpTaskManager;

import java.util.ArrayList;

/**
 * Fans (or found friends): the same rows and follow button as the follows list.
 */
public class FunsListAdapter extends FollowsListAdapter {

	public FunsListAdapter(Context mContext, ArrayList<UserEntity> funsList, Handler mHandler, String sid,
			String uid, HttpTaskManager doTask) {
		super(mContext, funsList, mHandler, sid, uid, doTask);
	}

	public void setFunsList(ArrayList<UserEntity> funsList) {
		setFollowList(funsList);
	}
}
