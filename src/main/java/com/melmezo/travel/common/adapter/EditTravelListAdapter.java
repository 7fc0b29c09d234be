/*
 * Lists travels to choose from, plus one extra first row. Row 0 shows R.string.newtravel, and row
 * n shows the title of travel n - 1. currentItem is a row position, and the selected mark shows
 * only on that row, never on row 0.
 */
package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.service.entity.TravelEntity;

import java.util.ArrayList;

/**
 * Travel chooser: row 0 creates a new travel, row n is travel n-1. The current row carries the
 * selected mark.
 */
public class EditTravelListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<TravelEntity> travelList;
	/**
	 * A row position, not a travel index.
	 */
	private int currentItem;

	public EditTravelListAdapter(Context context, ArrayList<TravelEntity> travelList, int currentItem) {
		this.context = context;
		this.travelList = travelList;
		this.currentItem = currentItem;
	}

	/**
	 * A row position, so 1 is the first travel.
	 */
	public void setCurrentItem(int currentItem) {
		this.currentItem = currentItem;
	}

	@Override
	public int getCount() {
		// One extra row for the new-travel entry, so an empty list still shows one row.
		return travelList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Row 0 stands for a new travel and has no entity, so it returns null.
		return position == 0 ? null : travelList.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.add_text_travel_list_item, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.editTravelListItemTextView);
		title.setText(position == 0 ? context.getString(R.string.newtravel) : travelList.get(position - 1).getTitle());
		// For example, currentItem 2 marks travel index 1, and currentItem 0 marks no row.
		convertView.findViewById(R.id.selectedTageImageView).setVisibility(
				position != 0 && position == currentItem ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
