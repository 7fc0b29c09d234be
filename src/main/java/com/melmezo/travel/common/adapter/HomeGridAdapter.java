/*
 * Feeds a two-column grid of places, sizing each cover image from the screen width and loading a
 * resized image URL into it. The held list is the one passed to the constructor, and setDataSource
 * refills that same object.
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
import com.melmezo.travel.service.entity.PlaceEntity;
import com.melmezo.travel.utils.DensityUtil;
import com.melmezo.travel.utils.ImageUtils;

import java.util.ArrayList;

public class HomeGridAdapter extends BaseAdapter {

    private class ViewHolder {
        public ImageLoadView imageLoadView;
        public TextView titleTextView;
    }

    /**
     * Hiding the no-argument constructor means every instance gets its context, list and handler.
     */
    private HomeGridAdapter() {

    }

    private Handler handler;
    private Context context;
    private ArrayList<PlaceEntity> placeList;
    /**
     * Screen width in pixels, read once in the constructor.
     */
    private int windowWidth;

    public HomeGridAdapter(Context context, ArrayList<PlaceEntity> placeList, Handler handler) {
        this.context = context;
        this.placeList = placeList;
        this.handler = handler;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.windowWidth = wm.getDefaultDisplay().getWidth();
    }

    @Override
    public int getCount() {
        return this.placeList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the PlaceEntity.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The existing list is cleared and refilled, so the list given to the constructor changes too;
     * passing that same list object leaves it empty.
     */
    public void setDataSource(ArrayList<PlaceEntity> dataList) {
        this.placeList.clear();
        this.placeList.addAll(dataList);
    }

    public ArrayList<PlaceEntity> getDataSource() {
        return this.placeList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.home_grid_item, null);
            holder.imageLoadView = (ImageLoadView) convertView.findViewById(R.id.homeGridItemImageLoadView);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.homeGridItemTitleTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With a 1080 px wide screen and 10 dp taken as 30 px, the width is (1080 - 30) / 2 - 30 =
        // 495; with 40 dp as 120 px the height is (1080 - 120) / 2 = 480.
        int imageWidth = (this.windowWidth - DensityUtil.dip2px(context, 10)) / 2 - DensityUtil.dip2px(context, 10);
        int imageHeight = (this.windowWidth - DensityUtil.dip2px(context, 40)) / 2;

        PlaceEntity entity = placeList.get(position);
        String imageUrl = ImageUtils.converImageUrl(imageWidth, imageHeight, "f", entity.getCover());
        ViewGroup.LayoutParams lParams = holder.imageLoadView.getLayoutParams();
        lParams.width = imageWidth;
        lParams.height = imageHeight;
        holder.imageLoadView.setLayoutParams(lParams);
        // The placeholder is set first so a recycled cell does not keep its old picture while the
        // new one loads.
        holder.imageLoadView.setImageResource(R.drawable.home_list_image_bg);
        // The image view's own tag carries the URL for this bind, separate from the holder kept on
        // the row.
        holder.imageLoadView.setTag(imageUrl);
        holder.imageLoadView.setImageUrl(imageUrl, this.handler);
        holder.titleTextView.setText(entity.getTitle());
        return convertView;
    }
}
