package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melmezo.travel.R;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.entity.ZansUserEntity;

import java.util.ArrayList;

/**
 * Faces of the users who liked a record, one grid cell each.
 */
public class ZansUserGridAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ZansUserEntity> zansList;
	private Handler handler;

	public ZansUserGridAdapter(Context context, ArrayList<ZansUserEntity> zansList, Handler handler) {
		this.context = context;
		this.zansList = zansList;
		this.handler = handler;
	}

	public void addItem(ZansUserEntity entity) {
		zansList.add(entity);
	}

	public void setDataSource(ArrayList<ZansUserEntity> zansList) {
		this.zansList = zansList;
	}

	/**
	 * The held list itself: removing from it removes the cell.
	 */
	public ArrayList<ZansUserEntity> getDataSource() {
		return zansList;
	}

	@Override
	public int getCount() {
		return zansList.size();
	}

	@Override
	public Object getItem(int position) {
		return zansList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.comment_user_zan_item, null);
		}
		ImageLoadView face = (ImageLoadView) convertView.findViewById(R.id.commentZanUserItemImageLoadView);
		face.setImageResource(R.drawable.default_user);
		face.setImageUrl(zansList.get(position).getUserFace(), handler);
		return convertView;
	}
}
