/*
 * Lists notifications. Each row shows the sender's face, an optional thumbnail, a message text, a
 * date, an action label and an unread marker. The action code picks the label through getAlertText
 * and also decides which entity field fills the info text. The caller's list is held directly, and
 * rows are inflated fresh on every call.
 */
package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.entity.NotifyEntity;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.StringUtils;

import java.util.ArrayList;

public class NotifyListAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<NotifyEntity> notifyList;
	private Handler handler;

	@SuppressWarnings("unused")
	private NotifyListAdapter() {
	}

	public NotifyListAdapter(Context context, ArrayList<NotifyEntity> notifyList, Handler handler) {
		this.context = context;
		this.notifyList = notifyList;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return notifyList.size();
	}

	@Override
	public Object getItem(int index) {
		// Returns the position, not the NotifyEntity; the entity is reached through
		// getDataSource().
		return index;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	public void addItems(ArrayList<NotifyEntity> moreList) {
		notifyList.addAll(moreList);
	}

	public void setDataSource(ArrayList<NotifyEntity> dataList) {
		notifyList.clear();
		addItems(dataList);
	}

	public ArrayList<NotifyEntity> getDataSource() {
		return notifyList;
	}

	@Override
	public View getView(int index, View viewtemp, ViewGroup parent) {
		NotifyEntity entity = notifyList.get(index);
		View view = LayoutInflater.from(context).inflate(R.layout.notify_view_list_item, null);
		ImageLoadView userIconImageLoadView = (ImageLoadView) view.findViewById(R.id.userIconImageLoadView);
		TextView alertTextView = (TextView) view.findViewById(R.id.alertTextView);
		TextView timeTextView = (TextView) view.findViewById(R.id.timeTextView);
		TextView infoTextView = (TextView) view.findViewById(R.id.infoTextView);
		ImageLoadView picImageLoadView = (ImageLoadView) view.findViewById(R.id.picImageLoadView);
		ImageView msgPointImageView= (ImageView) view.findViewById(R.id.msgPointImageView);
		String iconUrl = entity.getUserFace();
		userIconImageLoadView.setTag(iconUrl);
		userIconImageLoadView.setImageUrl(iconUrl, handler);
		// Without a pic, the thumbnail uses GONE so it takes no room. Otherwise a URL is built
		// with width 100, height 75 and mode "c".
		if (TextUtils.isEmpty(entity.getPic())) {
			picImageLoadView.setVisibility(View.GONE);
		} else {
			String picUrl = ImageUtils.converImageUrl(100, 75, "c", entity.getPic());
			picImageLoadView.setImageUrl(picUrl, handler);
			picImageLoadView.setVisibility(View.VISIBLE);
		}
		// Only "appSystem" notifications show the info field, and every other action shows the
		// title. equals is called on the action, so a null action throws here.
		if(entity.getAction().equals("appSystem")){
			infoTextView.setText(entity.getInfo());
		}else {
			infoTextView.setText(entity.getTitle());
		}
		// cTime is seconds as text, multiplied to milliseconds. Unlike MsgDetailAdapter, a
		// non-numeric value is not caught and throws out of getView.
		String time = StringUtils.convertSecondsToMMDDHHMMString(Long.valueOf(entity.getcTime()) * 1000);
		timeTextView.setText(time);
		alertTextView.setText(getAlertText(entity.getAction()));
		
		// A status of exactly "0" shows the unread marker; any other value hides it with
		// INVISIBLE, which keeps its space.
		if(entity.getStatus().equals("0")){
			msgPointImageView.setVisibility(View.VISIBLE);
		}else{
			msgPointImageView.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	/**
	 * Maps an action code to its string resource through chained equality tests over eleven codes;
	 * the first match wins. An unknown code yields an empty label, and a null code throws on the
	 * first equals call.
	 */
	private String getAlertText(String action) {

		return action.equals("zanRecord") ? context.getText(R.string.notify_action_zanRecord).toString() : 
			   action.equals("replyRecord") ? context.getText(R.string.notify_action_replyRecord).toString() : 
			   action.equals("zanTravel") ? context.getText(R.string.notify_action_zanTravel).toString() : 
			   action.equals("replyTravel") ? context.getText(R.string.notify_action_replyTravel).toString() : 
			   action.equals("publishTravel") ? context.getText(R.string.notify_action_publishTravel).toString() : 
			   action.equals("updateTravel") ? context.getText(R.string.notify_action_updateTravel).toString() : 
			   action.equals("addFriend") ? context.getText(R.string.notify_action_addFriend).toString() : 			   
			   action.equals("huifuTravel") ? context.getText(R.string.notify_action_huifuTravel).toString() :
			   action.equals("huifuRecord") ? context.getText(R.string.notify_action_huifuRecord).toString() : 
			   action.equals("siteFriend") ? context.getText(R.string.notify_action_siteFriend).toString() : 
			  action.equals("appSystem") ? context.getText(R.string.notify_action_appSystem).toString() : "";
	}

}
