/*
 * Backs a list of travel entries. Each row shows a cover image sized from the screen width, a
 * title, the author name, and a line with the creation date followed by day and photo counts. The
 * screen width is read once in the constructor and reused by getView for every row. The adapter
 * keeps the caller's list object itself, so addItems and setDataSource change that same list.
 * Neither method calls notifyDataSetChanged.
 */
package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.utils.DensityUtil;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.StringUtils;

import java.util.ArrayList;

public class MineBonceListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<TravelEntity> travelList;
	private Handler handler;

	public MineBonceListAdapter(Context context, ArrayList<TravelEntity> travelList, Handler handler) {
		this.context = context;
		this.travelList = travelList;
		this.handler = handler;
		// Pixel width of the default display, cached so getView does not query the window manager
		// for every row.
		windowWidth = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}

	@Override
	public int getCount() {
		return travelList.size();
	}

	@Override
	public Object getItem(int index) {
		// Returns the position itself, not the TravelEntity; callers who need the entity take it
		// from getDataSource().get(index).
		return index;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	public void addItems(ArrayList<TravelEntity> moreList) {
		travelList.addAll(moreList);
	}

	public void setDataSource(ArrayList<TravelEntity> dataList) {
		// Clears and then refills the held list, so the list object keeps its identity. If
		// dataList is that same list, clear empties it before addAll runs, and the adapter ends up
		// empty.
		travelList.clear();
		addItems(dataList);
	}

	public ArrayList<TravelEntity> getDataSource() {
		return travelList;
	}

	private int windowWidth;
	
	@Override
	public View getView(int index, View viewtemp, ViewGroup parent) {
		// A new row is inflated on every call and the recycled viewtemp is ignored, so no state
		// carries over between rows.
		View view = LayoutInflater.from(context).inflate(R.layout.user_home_list_item, null);
		ImageLoadView imageLoadView = (ImageLoadView) view.findViewById(R.id.userHomeListItemImageLoadView);
		TextView titleTextView = (TextView)view.findViewById(R.id.userHomeListItemTitleTextView);
		TextView authorTextView = (TextView)view.findViewById(R.id.userHomeListItemAuthorTextView);
		TextView timeCountTextView = (TextView)view.findViewById(R.id.userHomeListItemTimeCountTextView);
		TravelEntity entity = travelList.get(index);
		// Image width is the screen width less 20dp of margin, and the height keeps a 3:2 ratio.
		// For example, on a 720px screen where dip2px gives 40, the width is 680 and the height is
		// 680*2/3 = 453 after integer division.
		int width = windowWidth - DensityUtil.dip2px(context, 20);
		int height = width * 2 / 3;
		// Only the height is forced here; the layout width stays FILL_PARENT while the computed
		// width goes into the image URL.
		imageLoadView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height));
		String imgUrl = ImageUtils.converImageUrl(width, height, "f", entity.getCover());
		imageLoadView.setTag(imgUrl);
		imageLoadView.setImageUrl(imgUrl, handler);
		titleTextView.setText(entity.getTitle());
		authorTextView.setText(entity.getUserName());
		StringBuffer sb = new StringBuffer();
		// cTime holds seconds as text, and multiplying by 1000 gives milliseconds. A non-numeric
		// value makes Long.valueOf throw, and this method does not catch it.
		String time = StringUtils.convertSecondsToYYMMDDString((Long.valueOf(entity.getcTime()) * 1000));
		sb.append(time);
		// With a day count of 5 and a photo count of 30, the text after the date becomes
		// "[5天30图]".
		sb.append("[").append(entity.getDayCount()).append("天").append(entity.getPhotoCount()).append("图").append("]");
		String timeText = sb.toString();
		timeCountTextView.setText(timeText);
		return view;
	}

}
