package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.service.entity.RecordEntity;

import java.util.ArrayList;

/**
 * The quick navigation of a travel's detail list: its days and places. The day and place of the
 * record at the top of the detail list are lit.
 */
public class NavigationListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<RecordEntity> navigationList;
	private RecordEntity nowEntity;

	public NavigationListAdapter(Context context, ArrayList<RecordEntity> navigationList, Handler handler) {
		this.context = context;
		this.navigationList = navigationList;
	}

	/**
	 * The day and place records only, in detail-list order.
	 */
	public void setDataSource(ArrayList<RecordEntity> navigationList) {
		this.navigationList = navigationList;
	}

	/**
	 * pos is the first visible detail row and entity the record at it: its day, and its place on
	 * that day, are lit.
	 */
	public void setNavigationNowPos(int pos, RecordEntity entity) {
		this.nowEntity = entity;
	}

	@Override
	public int getCount() {
		return navigationList.size();
	}

	@Override
	public Object getItem(int position) {
		return navigationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.navigation_list_item_time, null);
		}
		RecordEntity entity = navigationList.get(position);
		TextView timeNode = (TextView) convertView.findViewById(R.id.travel_time_node);
		TextView placeNode = (TextView) convertView.findViewById(R.id.travel_place_node);
		boolean sameDay = nowEntity != null && nowEntity.getDay().equals(entity.getDay());
		if (entity.getRecordType() == 1) {
			timeNode.setVisibility(View.VISIBLE);
			placeNode.setVisibility(View.GONE);
			timeNode.setText("第" + TravelDetailListAdapter.dayNumber(navigationList, position) + "天  "
					+ entity.getDay());
			timeNode.setCompoundDrawablesWithIntrinsicBounds(sameDay ? R.drawable.navigation_time2
					: R.drawable.navigation_time1, 0, 0, 0);
		} else {
			timeNode.setVisibility(View.GONE);
			placeNode.setVisibility(View.VISIBLE);
			placeNode.setText(entity.getPlaceName());
			boolean samePlace = sameDay && nowEntity.getPlaceName().equals(entity.getPlaceName());
			placeNode.setCompoundDrawablesWithIntrinsicBounds(samePlace ? R.drawable.navigation_place2
					: R.drawable.navigation_place1, 0, 0, 0);
		}
		return convertView;
	}
}
