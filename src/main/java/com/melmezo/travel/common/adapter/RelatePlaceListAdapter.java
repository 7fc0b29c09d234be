/*
 * Shows the places of the travel being edited, one PlaceRecordEntity per row. Each row shows the
 * place name and its photo count, which is blank when the count is 0 or less. The day header shows
 * only on a row marked isNewDay. Rows are reused through convertView, and the list is held as
 * given until setDataSource replaces it.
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
import com.melmezo.travel.service.entity.PlaceRecordEntity;
import com.melmezo.travel.service.net.HttpTaskManager;

import java.util.ArrayList;

/**
 * The places of the travel being edited, the targets photos are dragged onto. The first place of
 * a day shows the day above it; bgIMG is the background RelatedPhotoActivity lights while
 * dragging.
 */
public class RelatePlaceListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held as given; edits the caller makes appear after notifyDataSetChanged.
	 */
	private ArrayList<PlaceRecordEntity> placeList;

	public RelatePlaceListAdapter(Context context, ArrayList<PlaceRecordEntity> placeList, Handler handler,
			HttpTaskManager httpManager) {
		this.context = context;
		this.placeList = placeList;
	}

	public void setDataSource(ArrayList<PlaceRecordEntity> placeList) {
		this.placeList = placeList;
	}

	@Override
	public int getCount() {
		return placeList.size();
	}

	@Override
	public PlaceRecordEntity getItem(int position) {
		// Returns the entity typed, so callers need no cast.
		return placeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.placeitem, null);
		}
		PlaceRecordEntity entity = placeList.get(position);
		// The day text is set even when the header is hidden, so a reused row that turns into a
		// new-day row never shows an old day.
		convertView.findViewById(R.id.dayLayout).setVisibility(entity.isNewDay() ? View.VISIBLE : View.GONE);
		((TextView) convertView.findViewById(R.id.dayText)).setText(entity.getDay());
		((TextView) convertView.findViewById(R.id.placeTV)).setText(entity.getPlaceName());
		((TextView) convertView.findViewById(R.id.photoNumTV)).setText(
				entity.getPhotoNum() > 0 ? String.valueOf(entity.getPhotoNum()) : "");
		return convertView;
	}
}
