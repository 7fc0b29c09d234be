/*
 * Binds a list of AppEntity to rows that show an icon, a name and an info line. Rows are reused
 * through convertView, and every view in a row is set again on each call. The icon is loaded from
 * its URL by ImageLoadView, using the handler passed in. Each row's position also serves as its
 * id.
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
import com.melmezo.travel.service.entity.AppEntity;

import java.util.ArrayList;

/**
 * Recommended apps: icon, name and a one-line description.
 */
public class AppRecommendAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<AppEntity> appList;
	private Handler handler;

	/**
	 * The list is held as given, not copied, so changes the caller makes show after
	 * notifyDataSetChanged.
	 */
	public AppRecommendAdapter(Context context, ArrayList<AppEntity> appList, Handler handler) {
		this.context = context;
		this.appList = appList;
		this.handler = handler;
	}

	/**
	 * Takes the list object itself; the caller notifies on the UI thread.
	 */
	public void setDataSource(ArrayList<AppEntity> appList) {
		this.appList = appList;
	}

	@Override
	public int getCount() {
		return appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row is inflated only when there is none to reuse; the three views set below
			// replace whatever a reused row showed.
			convertView = LayoutInflater.from(context).inflate(R.layout.app_list_item, null);
		}
		AppEntity entity = appList.get(position);
		((ImageLoadView) convertView.findViewById(R.id.appIconImageLoadView)).setImageUrl(entity.getIcon(), handler);
		((TextView) convertView.findViewById(R.id.appTitleTextView)).setText(entity.getName());
		((TextView) convertView.findViewById(R.id.infoTextView)).setText(entity.getInfo());
		return convertView;
	}
}
