/*
 * Renders a message conversation. A message appears on the own-user side when its sender id
 * matches the logged-in user's id, and on the other side otherwise. Each row can also carry a
 * voice button and shows a send time. The constructor reads the login user id from preferences and
 * looks up that user's face image once, so both values stay fixed for the adapter's life. Voice
 * playback goes through the shared VoicePlayer instance, whose start and stop callbacks drive the
 * row's button icon and animation.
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
import com.melmezo.travel.common.voice.VoicePlayer;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.MsgEntity;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.utils.FaceManager;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.views.VoiceButton;

import java.util.ArrayList;

public class MsgDetailAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<MsgEntity> msgList;
	private Handler handler;
	private String mUserId;
	private String mUserFace;

	/**
	 * Blocks construction without a context, a list and a handler.
	 */
	@SuppressWarnings("unused")
	private MsgDetailAdapter() {
	}

	public MsgDetailAdapter(Context context, ArrayList<MsgEntity> msgList, Handler handler) {
		this.msgList = msgList;
		this.context = context;
		this.handler = handler;
		CommonPreferenceDAO commPdao = new CommonPreferenceDAO(context);
		mUserId = commPdao.getLoginUserId();

		UserDAO userDAO = new UserDAO(context);
		// Looks up the logged-in user by id. If no row matches, mUserFace stays null and
		// own-message icons receive a null URL.
		ArrayList<UserEntity> userList = userDAO.query(null, "id = ?", new String[] { mUserId }, null);
		if (userList.size() > 0) {
			UserEntity user = userList.get(0);
			mUserFace = user.getFace();
		}
	}

	@Override
	public int getCount() {
		return msgList.size();
	}

	public void addItems(ArrayList<MsgEntity> moreList) {
		msgList.addAll(moreList);
	}

	public void setDataSource(ArrayList<MsgEntity> dataList) {
		msgList.clear();
		addItems(dataList);
	}

	public ArrayList<MsgEntity> getDataSource() {
		return msgList;
	}

	@Override
	public Object getItem(int index) {
		return index;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View viewtemp, ViewGroup parent) {
		final MsgEntity entity = msgList.get(index);

		// A fresh row is inflated for each call, so the visibility settings below always start
		// from the layout defaults.
		View view = LayoutInflater.from(context).inflate(R.layout.msg_detail_view_list_item, null);
		ImageLoadView userIconImageLoadView = (ImageLoadView) view.findViewById(R.id.userIconImageLoadView);
		TextView contentTextView = (TextView) view.findViewById(R.id.contentTextView);
		ImageLoadView ownIconImageLoadView = (ImageLoadView) view.findViewById(R.id.ownIconImageLoadView);
		TextView owncontentTextView = (TextView) view.findViewById(R.id.owncontentTextView);
		TextView timeTextView = (TextView) view.findViewById(R.id.timeTextView);
		final VoiceButton voiceButton=(VoiceButton) view.findViewById(R.id.voiceIMG);
		// equals is called on the sender id, so a null sender id throws. A null mUserId only means
		// that no message counts as the user's own.
		if (entity.getFromUserId().equals(mUserId)) {
			ownIconImageLoadView.setImageUrl(mUserFace, handler);
			owncontentTextView.setText(entity.getContent());
			ownIconImageLoadView.setVisibility(View.VISIBLE);
			owncontentTextView.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the unused side's space in the row layout.
			userIconImageLoadView.setVisibility(View.INVISIBLE);
			contentTextView.setVisibility(View.INVISIBLE);
			FaceManager.getInstance(context).setEmotionParten(owncontentTextView);
		} else {
			userIconImageLoadView.setImageUrl(entity.getUserFace(), handler);
			contentTextView.setText(entity.getContent());
			userIconImageLoadView.setVisibility(View.VISIBLE);
			contentTextView.setVisibility(View.VISIBLE);
			ownIconImageLoadView.setVisibility(View.INVISIBLE);
			owncontentTextView.setVisibility(View.INVISIBLE);
			FaceManager.getInstance(context).setEmotionParten(contentTextView);
		}
		// The button is made visible and wired only when the message has voice data. Otherwise its
		// visibility is whatever the layout declares.
		if (!TextUtils.isEmpty(entity.getVoice())) {
			voiceButton.setVisibility(View.VISIBLE);
			voiceButton.setClickable(true);
			voiceButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// On start, the button shows the pause icon and animates for the given
							// time. On stop, it returns to the yuyin icon and the animation ends.
							VoicePlayer.getInstance().play(entity.getVoice(),new VoicePlayer.VoicePlayCallback() {										
								@Override
								public void onVoiceStopCallback() {
									voiceButton.setImageResource(R.drawable.yuyin);
									voiceButton.stopPlayAnimation();
								}										
								@Override
								public void onVoiceStartCallback(long time) {
									voiceButton.setImageResource(R.drawable.voice_pause);
									voiceButton.startPlayAnimation(time);
								}
							});
						}
					});
		}
		// A missing or non-numeric cTime throws inside Long.valueOf. That exception is caught
		// here, and the row shows an empty time instead of failing.
		try {
			String timeText = StringUtils.convertSecondsToYYMMDDStringhhmm((Long.valueOf(entity.getcTime())) * 1000);
			timeTextView.setText(timeText);
		} catch (Exception ex) {
			timeTextView.setText("");
		}

		return view;
	}

}
