/*
 * Lists the travel entries for one place, under an extra header row at position 0 that shows the
 * place's cover, title and photo count. Because getCount adds one for that header, each later row
 * reads travelList at position - 1. Tapping the header's count label opens PlacePhotoActivity with
 * the place id. Tapping a row's author name opens UserHomeActivity with that user's id. Every row
 * is inflated fresh, without reusing convertView.
 */
package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.activity.PlacePhotoActivity;
import com.melmezo.travel.activity.UserHomeActivity;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.entity.PlaceEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.utils.DensityUtil;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.StringUtils;

import java.util.ArrayList;

public class PlaceListAdapter extends BaseAdapter {
	private ArrayList<TravelEntity> travelList = null;
	private Context context = null;
	private PlaceEntity placeEntity = null;
	private Handler handler = null;
	private int windowWidth = 0;
	
	private PlaceListAdapter() {}
	
	public PlaceListAdapter(Context context, ArrayList<TravelEntity> travelList, PlaceEntity entity, Handler handler) {
		this.context = context;
		this.travelList = travelList;
		this.handler = handler;
		this.placeEntity = entity;
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowWidth = wm.getDefaultDisplay().getWidth();
	}
	
	public int getCount() {
		// The extra one is the header, so an empty travel list still shows one row.
		return travelList.size() + 1;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	
	public void addItems(ArrayList<TravelEntity> moreList){
		this.travelList.addAll(moreList);
	}
	
	public void setDataSource(ArrayList<TravelEntity> dataList){
		this.travelList.clear();		
		addItems(dataList);
	}
	
	public ArrayList<TravelEntity> getDataSource(){
		return this.travelList;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {		
		//位置0是地点信息
		if(position == 0) {
			// convertView is replaced rather than reused. Since getViewTypeCount is not
			// overridden, a recycled view offered here could be an item layout, and an item row
			// could be handed a header layout.
			convertView = LayoutInflater.from(context).inflate(R.layout.place_list_header_item, null);
			ImageLoadView headerImageLoadView = (ImageLoadView) convertView.findViewById(R.id.placeListHeaderImageLoadView);
			TextView headerTitleTextView = (TextView) convertView.findViewById(R.id.placeListHeaderTitleTextView);
			TextView headerPictureCountTextView = (TextView) convertView.findViewById(R.id.placeListHeaderPictureCountTextView);
			
			// The header image is half as tall as it is wide, e.g. 1080 wide gives 540 high. Both
			// values go into the URL.
			int height = windowWidth / 2;
			//设置图片
			String imageUrl = ImageUtils.converImageUrl(windowWidth, height, "f", placeEntity.getCover());
			headerImageLoadView.setImageUrl(imageUrl, handler);
			//设置标题
			headerTitleTextView.setText(placeEntity.getTitle());
			//设置照片数量
			if(!placeEntity.getPhotoCount().equals("0")) {
				headerPictureCountTextView.setText(new StringBuffer().append("照片 ").append(placeEntity.getPhotoCount()).append(" 张").append(" >>"));
				headerPictureCountTextView.setVisibility(View.VISIBLE);
			}
			else {
				headerPictureCountTextView.setVisibility(View.INVISIBLE);
			}		
			//设置点击
			headerPictureCountTextView.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					Intent intent = new Intent(PlaceListAdapter.this.context, PlacePhotoActivity.class);
					intent.putExtra("placeId", placeEntity.getId());
					PlaceListAdapter.this.context.startActivity(intent);
				}
			});
			
			return convertView;
		}
		
		ViewHolder holder = new ViewHolder();
		convertView = LayoutInflater.from(context).inflate(R.layout.home_list_item, null);
		holder.imageLoadView = (ImageLoadView) convertView.findViewById(R.id.homeListItemImageLoadView);
		holder.titleTextView = (TextView) convertView.findViewById(R.id.homeListItemTitleTextView);
		holder.authorTextView = (TextView) convertView.findViewById(R.id.homeListItemAuthorTextView);
		holder.timeCountTextView = (TextView) convertView.findViewById(R.id.homeListItemTimeCountTextView);
		
		// Shifted by one because the header occupies position 0.
		final TravelEntity entity = travelList.get(position - 1);					
		int width = windowWidth - DensityUtil.dip2px(context, 20);
		// Leaves a 20dp margin and uses a 3:2 ratio, e.g. a width of 1020 gives a height of 680.
		int height = width * 2 / 3;
		String imageUrl = ImageUtils.converImageUrl(width, height, "f", entity.getCover());

		//设置URL
		holder.imageLoadView.setTag(imageUrl);
		holder.imageLoadView.setImageUrl(imageUrl, handler);
		
		//标题
		holder.titleTextView.setText(entity.getTitle());
				
		//作者
		holder.authorTextView.setText(entity.getUserName());
		
		//日期时间
		StringBuffer timeCount = new StringBuffer();
		// oTime is a string of seconds, turned into milliseconds, e.g. "1400000000" becomes
		// 1400000000000. A non-numeric value throws NumberFormatException.
		timeCount.append(StringUtils.convertSecondsToYYMMDDString(Long.valueOf(entity.getoTime()) * 1000));
		// Appends a suffix such as "[5天120图]" from the day count and photo count.
		timeCount.append("[").append(entity.getDayCount()).append("天").append(entity.getPhotoCount()).append("图").append("]");		
		holder.timeCountTextView.setText(timeCount.toString());

		//作者点击事件
		holder.authorTextView.setOnClickListener(new View.OnClickListener() {
			// entity is final, so each listener keeps the user of the row it was bound to.
			public void onClick(View arg0) {
				Intent intent = new Intent(PlaceListAdapter.this.context, UserHomeActivity.class);
				intent.putExtra("userId", entity.getUserId());
				PlaceListAdapter.this.context.startActivity(intent);
			}
		});
		
		return convertView;
	}
	
	private class ViewHolder {
		public ImageLoadView imageLoadView;
		public TextView titleTextView;
		public TextView authorTextView;
		public TextView timeCountTextView;
	}
}
