/*
 * Shows the last edited travel's photo records, in row order, as a three-column grid of square
 * thumbnails, and saves the tapped photo's pic as the travel cover. The thumbnail whose pic equals
 * the current cover gets a padded green background that works as its frame.
 */
package com.melmezo.travel.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.utils.DensityUtil;
import com.melmezo.travel.utils.ImageUtils;

import java.util.ArrayList;

/**
 * Picks the cover of the last edited travel among its photo records. A tap saves the photo's pic
 * as cover, in state 2 unless still 1, and closes; the current cover is framed.
 */
public class EditTravelCoverActivity extends BaseActivity {

	private TravelDAO travelDAO;
	private TravelEntity travelEntity;
	private ArrayList<RecordEntity> photos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_travel_cover);
		travelDAO = new TravelDAO(this);
		travelEntity = travelDAO.getOne(null, "id = ?",
				new String[] { new CommonPreferenceDAO(this).getLastEditTravelId() });
		if (travelEntity == null) {
			finish();
			return;
		}
		// Only rows of type "photo" whose state is not 3 are offered, in the travel's row order.
		photos = new RecordDAO(this).query(null, "travelId = ? and type = ? and state <> ? order by row asc",
				new String[] { travelEntity.getId(), "photo", "3" }, null);
		// Square cell side in pixels: the screen width minus 16dp, split in three. On a 720px
		// screen at density 2 that is (720 - 32) / 3 = 229.
		final int size = (getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(this, 16)) / 3;
		// Padding of the framed cover cell, which exposes its green background as a border; 6px at
		// density 2.
		final int frame = DensityUtil.dip2px(this, 3);
		GridView gridView = (GridView) findViewById(R.id.setPhotoCoverGridView);
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return photos.size();
			}

			@Override
			public Object getItem(int position) {
				return photos.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageLoadView imageView = (ImageLoadView) convertView;
				if (imageView == null) {
					imageView = new ImageLoadView(EditTravelCoverActivity.this);
					imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				String pic = photos.get(position).getPic();
				// A photo with a null pic is never marked as the cover.
				boolean isCover = pic != null && pic.equals(travelEntity.getCover());
				imageView.setBackgroundResource(isCover ? R.color.green : R.color.transparent);
				// Padding is reset to 0 for non-cover cells because a recycled view may still
				// carry the frame.
				imageView.setPadding(isCover ? frame : 0, isCover ? frame : 0, isCover ? frame : 0, isCover ? frame : 0);
				// The thumbnail URL is built from the computed cell side, so the image is
				// requested at the cell's pixel size.
				imageView.setImageUrl(ImageUtils.converImageUrl(size, size, "c", pic), mHandler);
				return imageView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				travelEntity.setCover(photos.get(position).getPic());
				// State 1 is left unchanged; any other state is set to 2 before the row is
				// updated.
				if (travelEntity.getState() != 1)
					travelEntity.setState(2);
				travelDAO.update(travelEntity, "id = ?", new String[] { travelEntity.getId() });
				finish();
			}
		});
		findViewById(R.id.topLeftImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
