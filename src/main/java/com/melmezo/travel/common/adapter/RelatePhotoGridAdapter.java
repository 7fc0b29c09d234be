/*
 * Shows one group's records as grid cells with a thumbnail, an optional place name, a check mark,
 * a drag shadow and a delete button. What each cell shows depends on the record's checked flag and
 * on the static flags RelatedPhotoActivity.isDragging and deleteMode. Tapping delete removes the
 * record from the list and redraws at once. It then hands the database delete and travel update to
 * HttpTaskManager. The record list is the caller's own list, so RelatePhotoListAdapter's day group
 * changes with it. isChoice and setSeclection keep a separate toggle state that getView does not
 * read.
 */
package com.melmezo.travel.common.adapter;

import android.annotation.SuppressLint;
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
import com.melmezo.travel.activity.RelatedPhotoActivity;
import com.melmezo.travel.common.image.ImageLoadThumbView;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.net.HttpTaskManager;
import com.melmezo.travel.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 相关未关联照片列表适配器
 *
 */
public class RelatePhotoGridAdapter extends BaseAdapter {
	private List<String> lstDate = null;
	/**
	 * Allocated only by addItems, so setSeclection needs addItems or setDataSource to have run
	 * first.
	 */
	private boolean[] isChoice = null;
	public static int  choiceCount = 0;
	public int[] choicePosition = null;
	private int windowWidth = 0;
	
	private Context context = null;	
	private Handler handler = null;
	private ArrayList<RecordEntity> recordList = null;
	
	private RecordDAO recordDAO = null;	
	private HttpTaskManager manager = null;
	
	public RelatePhotoGridAdapter(Context mContext, ArrayList<RecordEntity> list, Handler handler) {
		this.context = mContext;
		this.recordList = list;
		this.handler = handler;
		this.manager = HttpTaskManager.getInstance();
		this.recordDAO = new RecordDAO(mContext);
	}

	@Override
	public int getCount() {
		return recordList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setDataSource(ArrayList<RecordEntity> dataList) {
		this.recordList.clear();
		
		RecordEntity entity = new RecordEntity();
		// Appends a new RecordEntity of record type 6 to the caller's list, so the grid shows one
		// more cell than the records passed in.
		entity.setRecordType(6);
		dataList.add(entity);
		
		addItems(dataList);
	}
	
	public void addItems(ArrayList<RecordEntity> moreList) {
		this.recordList.addAll(moreList);	
		// Reallocated at the new size with every entry false, which drops earlier toggles.
		isChoice = new boolean[recordList.size()];
	}
	
	public ArrayList<RecordEntity> getDataSource() {
		return this.recordList;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {	
		ViewHolder holder = null;

		if (convertView == null) {
			//加载gridItem的界面
			convertView = LayoutInflater.from(context).inflate(R.layout.photoitem, null);
			holder = new ViewHolder();
			//获得它的布局内的控键
			holder.imageView = (ImageLoadThumbView) convertView.findViewById(R.id.photoIMG);

			holder.photoChecked = (ImageView) convertView.findViewById(R.id.photo_checked);
			holder.placeTextView = (TextView) convertView.findViewById(R.id.placeTV);
			holder.shadowImageView = (ImageView) convertView.findViewById(R.id.shadowImageView);
			holder.deleteImageView = (ImageView) convertView.findViewById(R.id.deleteIMG);
			
			//保存ViewHolder
			convertView.setTag(holder);
		}
		else {
			holder =  (ViewHolder) convertView.getTag();
		}


		final RecordEntity entity = recordList.get(position);
		
		// An empty or null place name hides the label but keeps its space.
		if (TextUtils.isEmpty(entity.getPlaceName())) {
			holder.placeTextView.setVisibility(View.INVISIBLE);
		}
		else {
			holder.placeTextView.setText(entity.getPlaceName());
			holder.placeTextView.setVisibility(View.VISIBLE);
		}
		
		if(entity.getChecked()) {
			holder.photoChecked.setVisibility(View.VISIBLE);
			// The shadow is shown only for a checked record while a drag is in progress.
			if(RelatedPhotoActivity.isDragging) {
				holder.shadowImageView.setVisibility(View.VISIBLE);
			}
			else {
				holder.shadowImageView.setVisibility(View.INVISIBLE);
			}
		}
		else {
			holder.photoChecked.setVisibility(View.INVISIBLE);
		}	
		
		if(RelatedPhotoActivity.deleteMode) {
			holder.deleteImageView.setVisibility(View.VISIBLE);
		}
		else {
			holder.deleteImageView.setVisibility(View.INVISIBLE);
		}
		
		int width = windowWidth;
		int height = windowWidth;
		String imageUrl = ImageUtils.converImageUrl(width, height, "f", entity.getPic());
		holder.imageView.setImageUrl(imageUrl, handler);
		
		holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				// Uses the position captured when the cell was bound. notifyDataSetChanged then
				// rebinds every cell, so the listeners pick up the shifted positions.
				recordList.remove(position);				
				RelatePhotoGridAdapter.this.notifyDataSetChanged();
				
				// The record is removed from the list first, and the stored data changes later:
				// the record is deleted, then its travel is updated by travel id.
				manager.submit(new Runnable() {					
					public void run() {
						recordDAO.delete(entity);
						recordDAO.updateTravel(entity.getTravelId());
					}
				});
			}
		});
		
		return convertView;
	}		
	
	public void setSeclection(int position) {
		// Flips the entry and redraws; an index at or beyond the list size throws.
		isChoice[position] = !isChoice[position];
		notifyDataSetChanged();
	}
	
	//图片布局
	private class ViewHolder {
		public ImageLoadThumbView imageView;
		public ImageView photoChecked;
		public ImageView shadowImageView;
		public ImageView deleteImageView;
		public TextView placeTextView;
	}
}
