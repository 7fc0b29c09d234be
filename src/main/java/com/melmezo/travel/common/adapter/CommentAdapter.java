/*
 * Binds CommentEntity rows with the commenter's face, name, text and time, reusing rows through
 * convertView. A photoPath equal to NO_DISPLAY_PHOTO hides the face; any other value shows the
 * default image and then loads getUserFace. The list is held as given: setDataSource replaces it
 * and addItem appends to it, and the caller then calls notifyDataSetChanged.
 */
package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.entity.CommentEntity;
import com.melmezo.travel.utils.StringUtils;

import java.util.ArrayList;

/**
 * Comments of a record: face, name, time and text, oldest first.
 */
public class CommentAdapter extends BaseAdapter {
	/**
	 * A photoPath with this value hides the commenter's face.
	 */
	private static final String NO_DISPLAY_PHOTO = "no_display_photo";

	private Context context;
	private ArrayList<CommentEntity> commentList;
	private Handler handler;

	public CommentAdapter(Context context, ArrayList<CommentEntity> commentList, Handler handler) {
		this.context = context;
		this.commentList = commentList;
		this.handler = handler;
	}

	/**
	 * Appends, so a comment just posted shows last.
	 */
	public void addItem(CommentEntity entity) {
		// Appends to the held list itself, which may be the caller's own list.
		commentList.add(entity);
	}

	public void setDataSource(ArrayList<CommentEntity> commentList) {
		this.commentList = commentList;
	}

	@Override
	public int getCount() {
		return commentList.size();
	}

	@Override
	public Object getItem(int position) {
		return commentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.comment_list_item, null);
		}
		CommentEntity entity = commentList.get(position);
		ImageLoadView face = (ImageLoadView) convertView.findViewById(R.id.commentListItemUserIcon);
		// The constant is compared first, so a null photoPath still shows the face.
		if (NO_DISPLAY_PHOTO.equals(entity.getPhotoPath())) {
			face.setVisibility(View.GONE);
		} else {
			face.setVisibility(View.VISIBLE);
			// The default image is set before the URL, so a reused row drops the previous
			// commenter's face.
			face.setImageResource(R.drawable.default_user);
			face.setImageUrl(entity.getUserFace(), handler);
		}
		((TextView) convertView.findViewById(R.id.commentListItemNameTextView)).setText(entity.getUserName());
		((TextView) convertView.findViewById(R.id.commentListItemTextView)).setText(entity.getContent());
		// The time starts empty and stays empty if cTime cannot be parsed. For example, a cTime of
		// 60 seconds becomes 60000 ms before formatting.
		String time = "";
		try {
			// cTime is in seconds; a missing one leaves the time empty.
			time = StringUtils.convertSecondsToYYMMDDStringhhmm(Long.valueOf(entity.getcTime()) * 1000);
		} catch (Exception e) {
		}
		((TextView) convertView.findViewById(R.id.commentListItemTimeTextView)).setText(time);
		return convertView;
	}
}
