/*
 * Builds one ViewPager page per record of a travel. instantiateItem gets a type for each record
 * from TravelDetailListAdapter.rowType, inflates PAGE_LAYOUTS[type] and fills the page with that
 * class's bind helpers. It adds the page to the container and returns the page view as the page's
 * key. destroyItem removes the page view again.
 */
package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.utils.ImageUtils;

import java.util.ArrayList;

/**
 * One full-screen page per record of a travel, with a page layout per record type.
 */
public class BrowserPageAdapter extends PagerAdapter {
	/**
	 * Page layouts by record type 1 to 9 (index 0 unused).
	 */
	private static final int[] PAGE_LAYOUTS = { 0, R.layout.browser_pager_item_day,
			R.layout.browser_pager_item_place, R.layout.browser_pager_item_restaurant,
			R.layout.browser_pager_item_hotel, R.layout.browser_pager_item_tip, R.layout.browser_pager_item_photo,
			R.layout.browser_pager_item_text, R.layout.browser_pager_item_voice, R.layout.browser_pager_item_video };

	private Context context;
	private ArrayList<RecordEntity> recordList;
	private Handler handler;

	public BrowserPageAdapter(Context context, ArrayList<RecordEntity> recordList, Handler handler) {
		this.context = context;
		this.recordList = recordList;
		this.handler = handler;
	}

	public void setDataSource(ArrayList<RecordEntity> recordList) {
		this.recordList = recordList;
	}

	@Override
	public int getCount() {
		return recordList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so a plain identity check
		// matches a view to its page.
		return view == object;
	}

	/**
	 * Pages are rebuilt on every notifyDataSetChanged, since a reload may change any record.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		RecordEntity entity = recordList.get(position);
		// type must lie between 1 and 9 to index PAGE_LAYOUTS; index 0 holds no layout.
		int type = TravelDetailListAdapter.rowType(entity);
		View page = LayoutInflater.from(context).inflate(PAGE_LAYOUTS[type], container, false);
		switch (type) {
		case 1:
			// A day page is bound from the whole list and its position, not from the record alone.
			TravelDetailListAdapter.bindDay(page, recordList, position);
			break;
		case 6:
			ImageLoadView pic = (ImageLoadView) page.findViewById(R.id.browserItemImageLoadView);
			// A photo page loads its picture from the URL that converImageUrl builds with "f", and
			// shows the record's info text below it.
			pic.setImageUrl(ImageUtils.converImageUrl(entity.getPic(), "f"), handler);
			((TextView) page.findViewById(R.id.browserItemTextView)).setText(entity.getInfo());
			// Photo pages also get the media binding that types 8 and 9 use.
			TravelDetailListAdapter.bindMedia(page, entity);
			break;
		case 7:
			((TextView) page.findViewById(R.id.browserItemTextView)).setText(entity.getInfo());
			break;
		case 8:
		case 9:
			TravelDetailListAdapter.bindMedia(page, entity);
			break;
		// Types 2 to 5 reach this branch, and each fills its own layout through the same header
		// binding.
		default:
			TravelDetailListAdapter.bindHeader(page, entity);
			break;
		}
		// The page must be added to the container here; destroyItem removes the same view.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
