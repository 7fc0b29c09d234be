/*
 * Supplies grid cells for a list of photo entities. Each cell gets a placeholder background and
 * then an image loaded from a URL built from the photo's path, sized from the screen width. The
 * constructor reads the display width once, and getView reuses inflated cells through a ViewHolder
 * stored in the view's tag. The adapter holds the caller's list itself, so setDataSource and
 * addItems change that list too. Neither method calls notifyDataSetChanged, so the caller must do
 * that for the grid to redraw.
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
import com.melmezo.travel.service.entity.PhotoEntity;
import com.melmezo.travel.utils.DensityUtil;
import com.melmezo.travel.utils.ImageUtils;

import java.util.ArrayList;

public class PhotoGridAdapter extends BaseAdapter {
	private Context context = null;
	private ArrayList<PhotoEntity> photoList = null;
	private Handler handler = null;
	private int windowWidth = 0;
	
	private PhotoGridAdapter() {}
	
	public PhotoGridAdapter(Context context, ArrayList<PhotoEntity> photoList, Handler handler){
		this.context = context;
		this.photoList = photoList;
		this.handler = handler;
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Read once here, so a later change in display width is not picked up by cells bound
		// afterwards.
		windowWidth = wm.getDefaultDisplay().getWidth();
	}
	
	public int getCount() {
		return photoList.size();
	}

	public Object getItem(int position) {
		// Returns the position rather than the entity; code that needs the entity reads it through
		// getDataSource.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	
	public void setDataSource(ArrayList<PhotoEntity> dataList){
		// Clearing before copying means that passing the adapter's own list leaves it empty.
		photoList.clear();	
		this.photoList.addAll(dataList);
	}
	
	public void addItems(ArrayList<PhotoEntity> dataList){
		this.photoList.addAll(dataList);
	}
	
	public ArrayList<PhotoEntity> getDataSource(){
		return this.photoList;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {		
		ViewHolder holder = null;
		
		if (convertView == null) {
			holder = new ViewHolder();			
			convertView = LayoutInflater.from(context).inflate(R.layout.home_grid_item, null);
			holder.imageLoadView = (ImageLoadView) convertView.findViewById(R.id.homeGridItemImageLoadView);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.homeGridItemTitleTextView);
			
			convertView.setTag(holder);	
		}
		else {		
			holder = (ViewHolder) convertView.getTag();
		}	
		
		// As an example, if the width is 1080 and dip2px gives 30 for 10 and 120 for 40, the width
		// is (1080 - 30) / 2 - 30 = 495 and the height is (1080 - 120) / 2 = 480.
		int imageWidth = (windowWidth - DensityUtil.dip2px(context, 10)) / 2 - DensityUtil.dip2px(context, 10);
		int imageHeight = (windowWidth - DensityUtil.dip2px(context, 40)) / 2;
		PhotoEntity entity = this.photoList.get(position);
		String imageUrl = ImageUtils.converImageUrl(entity.getImagePath(), "m");
			
		//图片布局参数
		ViewGroup.LayoutParams lParams = holder.imageLoadView.getLayoutParams();
		lParams.width = imageWidth;
		lParams.height = imageHeight;
		// Layout params are set on every bind, because a recycled cell brings the params it had
		// before.
		holder.imageLoadView.setLayoutParams(lParams);		
			
		//背景图片
		holder.imageLoadView.setImageResource(R.drawable.home_list_image_bg);
		//设置URL
		holder.imageLoadView.setTag(imageUrl);
		// The placeholder is set before loading starts, so a recycled cell does not keep showing
		// its previous photo while the new one loads.
		holder.imageLoadView.setImageUrl(imageUrl, handler);
		
		// The title is hidden in every cell of this grid.
		holder.titleTextView.setVisibility(View.GONE);
		
		return convertView;
	}
	
	private class ViewHolder {
		public ImageLoadView imageLoadView;
		public TextView titleTextView;
	}
}
