/*
 * Shows records grouped by day. Each list row holds a day label and a nested GridView, backed by a
 * new RelatePhotoGridAdapter over that day's list. A tap toggles a record's check mark and checked
 * flag. A long press checks the record and calls RelatedPhotoActivity.startDrag, so the context
 * must be that activity. getSelectedPhotoList rebuilds the selection from the checked flags of all
 * groups, while the tap handlers also add to and remove from resultList.
 */
package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.activity.RelatedPhotoActivity;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.utils.DensityUtil;

import java.util.ArrayList;

public class RelatePhotoListAdapter extends BaseAdapter {
	
	/**
	 * The inner lists are handed to the grid adapters as they are, so removals made there show up
	 * here too.
	 */
	private ArrayList<ArrayList<RecordEntity>> photoList = null;
	private Context context = null;
	private Handler handler = null;
	
	private WindowManager windowManager = null;	
	private WindowManager.LayoutParams windowParams = null;

	private ArrayList<RecordEntity> resultList = null;
	
	private RelatePhotoListAdapter() {}
	
	public RelatePhotoListAdapter(Context context, ArrayList<ArrayList<RecordEntity>> photoList, Handler handler) {
		this.photoList  = photoList;				//按天分组的记录列表
		this.context = context;
		this.handler = handler;
		resultList = new ArrayList<RecordEntity>();
		
		//获得窗口
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}
	
	/**
	 * 显示分类记录个数 //ListView个数显示
	 */
	public int getCount() {	
		return photoList.size();
	}
	
	public void addItem(ArrayList<RecordEntity> moreList) {
		photoList.add(moreList);
	}
	
	public void setDataSource(ArrayList<ArrayList<RecordEntity>> dataList) {
		photoList.clear();	
		photoList.addAll(dataList);
	}
	
	/**
	 * 返回所有已选中的照片
	 * @return
	 */
	public ArrayList<RecordEntity> getSelectedPhotoList() {
		// Rebuilt from the checked flags, which replaces whatever the tap handlers built up. For
		// example, two days holding three and two records, with one checked in each, give two
		// entries in day-then-position order.
		resultList = new ArrayList<RecordEntity>();		
		
		for(ArrayList<RecordEntity> recordList : photoList) {
			for(RecordEntity recordEntity : recordList) {
				if(recordEntity.getChecked() == true) {
					resultList.add(recordEntity); //List集合存储 记录  多张
				}
			}
		}
		
		return resultList;
	}
	
	public void clearSelectedPhotoList() {
		// Resets only this list, not the records' checked flags, so the next getSelectedPhotoList
		// returns the same records again.
		resultList.clear(); //清楚所有
	}
	
	public ArrayList<ArrayList<RecordEntity>> getDataSource() {
		return this.photoList;
	}
	
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;	
		
		final ArrayList<RecordEntity> sortList = this.photoList.get(position);
		RecordEntity entity = null;
		
		// For an empty group entity stays null and the day text is left as it was.
		if(sortList.size() > 0) {
			entity = sortList.get(0);
		}
		
		if(convertView == null) {			
			convertView = LayoutInflater.from(context).inflate(R.layout.relate_dayitem, null);
			
			holder = new ViewHolder();
			holder.relatePhotoDayText = (TextView) convertView.findViewById(R.id.relatePhotoDayText);
			holder.relatePhotoGridView = (GridView) convertView.findViewById(R.id.relatePhotoGridView);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (entity != null) {
			holder.relatePhotoDayText.setText(entity.getDay()); 	//显示日期
		}
		
		holder.relatePhotoGridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); //点击透明
		// A new grid adapter is created on every bind, and each one builds its own RecordDAO.
		holder.relatePhotoGridView.setAdapter(new RelatePhotoGridAdapter(context, sortList, handler));

		// 每条照片点击时添加到要关联编辑的列表
		holder.relatePhotoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,	int index, long arg3) {
				ImageView photoCheck = (ImageView) view.findViewById(R.id.photo_checked);  //被选中之后的图片展示控件
				// The toggle follows the visibility of the cell's check mark, not the record's
				// flag. remove matches by equals.
				if(photoCheck.getVisibility() == View.VISIBLE) {
					photoCheck.setVisibility(View.INVISIBLE);	
					resultList.remove(sortList.get(index));  //移除了
					sortList.get(index).setChecked(false);
				}
				else {
					photoCheck.setVisibility(View.VISIBLE);
					resultList.add(sortList.get(index));
					sortList.get(index).setChecked(true);  //每一个选择照片：照片属性改变
				}
			}
		});
		
		// 每条照片长按事件
		final GridView relatePhotoGridView = holder.relatePhotoGridView;
		holder.relatePhotoGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int index, long arg3) {
				ImageView photoCheck = (ImageView) view.findViewById(R.id.photo_checked);
				//判断选中的
				if(photoCheck.getVisibility() != View.VISIBLE) {
					photoCheck.setVisibility(View.VISIBLE);
					resultList.add(sortList.get(index));
					sortList.get(index).setChecked(true);
				}
								
				//启动拖拽
				((RelatedPhotoActivity)context).startDrag(view);							
				
				// Returning true consumes the long press, so no tap is delivered after it.
				return true;
			}
		});
		
		//动态调整GridView高度
		ViewGroup.LayoutParams params = holder.relatePhotoGridView.getLayoutParams();
		// Rounds size / 3 up, e.g. 7 records give (7 + 2) / 3 = 3 rows of 75dp, and an empty group
		// gives a height of 0. A fixed height lets the nested grid show all of its cells inside
		// the list row.
		int rows = (sortList.size() + 2) / 3;
		int gridHeight = rows * DensityUtil.dip2px(context, 75);
		params.height = gridHeight;
		holder.relatePhotoGridView.setLayoutParams(params);
		
		return convertView;
	}	
	
	private class ViewHolder {
		public TextView relatePhotoDayText;
		public GridView relatePhotoGridView;
	}
}
