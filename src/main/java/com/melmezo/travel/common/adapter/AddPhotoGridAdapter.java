/*
 * Backs a grid of photo cells from a caller-supplied list of PhotoInfo. Each cell loads the
 * photo's path through the thumbnail view, or shows a fixed drawable when the path is null, and it
 * shows an overlay marker when the photo is checked. The list is held by reference, so addItem,
 * addItems and setDataSource change the caller's list too.
 */
package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melmezo.travel.R;
import com.melmezo.travel.activity.BaseActivity;
import com.melmezo.travel.common.image.ImageLoadThumbView;
import com.melmezo.travel.common.image.SyncImageLoader;
import com.melmezo.travel.service.net.HttpTaskManager;
import com.melmezo.travel.utils.PhotoInfo;

import java.util.ArrayList;

public class AddPhotoGridAdapter extends BaseAdapter {
    private ArrayList<PhotoInfo> photoInfoList;
    private Context context;
    protected HttpTaskManager httpManager = HttpTaskManager.getInstance();



    private SyncImageLoader syncImageLoader;

    /**
     * The list is stored without copying, and context must be a BaseActivity because getView casts
     * it to one.
     */
    public AddPhotoGridAdapter(Context context, ArrayList<PhotoInfo> photoInfoList){
        this.photoInfoList = photoInfoList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return photoInfoList.size();
    }


    @Override
    public Object getItem(int position) {
        // This returns the boxed position, not the PhotoInfo, so callers needing the photo must
        // index the list themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addItems(ArrayList<PhotoInfo> moreList) {
        photoInfoList.addAll(moreList);
    }

    public void addItem(PhotoInfo entity) {
        // New entries go to index 0, which shifts every existing position up by one, whereas
        // addItems appends at the end.
        photoInfoList.add(0, entity);
    }

    /**
     * If dataList is this adapter's own list, clear empties it before addAll, leaving the grid
     * empty.
     */
    public void setDataSource(ArrayList<PhotoInfo> dataList) {
        this.photoInfoList.clear();
        addItems(dataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a freshly inflated cell builds a holder, while a recycled cell reuses the one
        // stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.add_photo_grid_item, null);
            holder = new ViewHolder();
            holder.loadView = (ImageLoadThumbView) convertView.findViewById(R.id.addPhotoGridItemImageLoadView);
            holder.addPhotoGridItemFlowView = (ImageView) convertView.findViewById(R.id.addPhotoGridItemFlowView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        PhotoInfo info = photoInfoList.get(position);
        if(info.getChecked()){
            holder.addPhotoGridItemFlowView.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the marker's space, so the cell layout does not
            // shift when it is toggled.
            holder.addPhotoGridItemFlowView.setVisibility(View.INVISIBLE);
        }
        if(info.getPath()==null){
            holder.loadView.setImageResource(R.drawable.add_photo_ok);
        }else{
            holder.loadView.setImageUrl(info.getPath(),((BaseActivity) context).mHandler);
        }

        return convertView;
    }

    private class ViewHolder {
        public ImageLoadThumbView loadView;
        public ImageView addPhotoGridItemFlowView;
    }



}
