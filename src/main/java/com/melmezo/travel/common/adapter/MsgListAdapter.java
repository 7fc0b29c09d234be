/*
 * Lists private-message conversations, one MsgEntity per row. The list is empty until
 * setDataSource replaces it. Each row shows the other user's face and name and the last message,
 * or "[语音]" when the message has no text but has a voice. It also shows the time from cTime in
 * seconds, and a dot when status is "0".
 */
package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.entity.MsgEntity;
import com.melmezo.travel.utils.StringUtils;

import java.util.ArrayList;

/**
 * 私信对话列表：对方的头像和名字、最后一条私信、时间，有未读私信时带红点
 */
public class MsgListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Starts empty, so getCount is 0 until setDataSource is called.
	 */
	private ArrayList<MsgEntity> msgList = new ArrayList<MsgEntity>();
	private Handler handler;

	public MsgListAdapter(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int index) {
		return msgList.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	public void setDataSource(ArrayList<MsgEntity> dataList) {
		msgList = dataList;
	}

	@Override
	public View getView(int index, View viewtemp, ViewGroup parent) {
		MsgEntity entity = msgList.get(index);
		// A new row is inflated on every call; viewtemp is not reused.
		View view = LayoutInflater.from(context).inflate(R.layout.msg_view_list_item, null);
		ImageLoadView userIconImageLoadView = (ImageLoadView) view.findViewById(R.id.userIconImageLoadView);
		// The face URL is stored as the view's tag before loading starts.
		userIconImageLoadView.setTag(entity.getUserFace());
		userIconImageLoadView.setImageUrl(entity.getUserFace(), handler);
		((TextView) view.findViewById(R.id.userNameTextView)).setText(entity.getUserName());
		((TextView) view.findViewById(R.id.contentTextView)).setText(TextUtils.isEmpty(entity.getContent())
				&& !TextUtils.isEmpty(entity.getVoice()) ? "[语音]" : entity.getContent());
		((TextView) view.findViewById(R.id.timeTextView)).setText(StringUtils
				.convertSecondsToMMDDHHMMString(Long.valueOf(entity.getcTime()) * 1000));
		// Only status "0" shows the dot; any other value, including null, hides it.
		view.findViewById(R.id.msgPointImageView).setVisibility(
				"0".equals(entity.getStatus()) ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
