/*
 * Shows a list of strings as rows of centred black text. Each row is a new TextView and is never
 * recycled. setDataSource clears the caller's list and refills it through addItems. getItem
 * returns the position, not the string.
 */
package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PhotoListAdapter extends BaseAdapter {
	private ArrayList<String> selectionList = null;
	private Context context = null;
	
	private PhotoListAdapter() {}
	
	public PhotoListAdapter(Context context, ArrayList<String> selectionList) {
		this.selectionList = selectionList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.selectionList.size();
	}
	
	public void addItems(ArrayList<String> moreList){
		this.selectionList.addAll(moreList);
	}
	
	public void setDataSource(ArrayList<String> dataList){
		this.selectionList.clear();
		
		addItems(dataList);
	}
	
	public ArrayList<String> getDataSource(){
		return this.selectionList;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored. The height of 70 is in pixels, while setTextSize(24) is in
		// scaled pixels.
		TextView tv = new TextView(context);
		tv.setHeight(70);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(24);
		tv.setGravity(Gravity.CENTER);
		tv.setText(this.selectionList.get(position));
		return tv;
	}
}
