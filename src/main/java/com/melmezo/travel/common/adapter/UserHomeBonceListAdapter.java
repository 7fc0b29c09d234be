/*
 * Feeds a list of TravelEntity items to a list view, inflating one user_home_list_item row per
 * position with a cover image, title, author and a date-and-count line. The list passed in is
 * held, not copied, so getDataSource, addItems and setDataSource all act on the caller's list.
 * None of them calls notifyDataSetChanged, so the caller does that to refresh the view.
 */
package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.StringUtils;

import java.util.ArrayList;

public class UserHomeBonceListAdapter extends BaseAdapter {

	private ArrayList<TravelEntity> travelList;
	private Context context;
	private int windowWidth;
	private Handler handler;

	public UserHomeBonceListAdapter(Context context,
			ArrayList<TravelEntity> travelList,Handler handler) {
		this.context = context;
		this.travelList = travelList;
		this.handler = handler;
		
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Screen width in pixels, read once here and used to size every cover image afterwards.
		windowWidth = wm.getDefaultDisplay().getWidth();
	}

	@Override
	public int getCount() {
		return travelList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addItems(ArrayList<TravelEntity> moreList) {
		travelList.addAll(moreList);
	}

	public void setDataSource(ArrayList<TravelEntity> dataList) {
		travelList.clear();
		// Clears before copying, so passing in the list returned by getDataSource leaves the
		// adapter with an empty list.
		addItems(dataList);
	}

	public ArrayList<TravelEntity> getDataSource() {
		return travelList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = LayoutInflater.from(context).inflate(
				R.layout.user_home_list_item, null);
		ImageLoadView imageLoadView = (ImageLoadView) convertView
				.findViewById(R.id.userHomeListItemImageLoadView);
		TextView titleTextView = (TextView) convertView
				.findViewById(R.id.userHomeListItemTitleTextView);
		TextView authorTextView = (TextView) convertView
				.findViewById(R.id.userHomeListItemAuthorTextView);

		TextView timeCountTextView = (TextView) convertView
				.findViewById(R.id.userHomeListItemTimeCountTextView);

		TravelEntity entity = travelList.get(position);

		int width = windowWidth - 20;
		// The cover is about two thirds as tall as it is wide: on a 720 px screen, width is 700
		// and height is 1400 / 3 + 1 = 467.
		int height = ((width * 2) / 3)+1 ;
		String imageUrl = ImageUtils.converImageUrl(width, height, "f", entity.getCover());
		imageLoadView.setTag(imageUrl);
		imageLoadView.setImageUrl(imageUrl,handler);
		titleTextView.setText(entity.getTitle());
		authorTextView.setText(entity.getUserName());
		StringBuffer sb = new StringBuffer();
		// cTime holds seconds as a string, hence the times 1000 to get milliseconds; a non-numeric
		// value throws NumberFormatException. The text reads like date[3天12图], with the day count
		// then the photo count.
		sb.append(
				StringUtils.convertSecondsToYYMMDDString(Long.valueOf(entity
						.getcTime()) * 1000)).append("[")
				.append(entity.getDayCount()).append("天").append(entity.getPhotoCount())
				.append("图]");
		timeCountTextView.setText(sb.toString());
		return convertView;
	}
}
