package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.image.SyncImageLoader;
import com.melmezo.travel.utils.DensityUtil;
import com.melmezo.travel.utils.PhotoInfo;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.views.pull.PullToRefreshGridView;

import java.util.ArrayList;

/**
 * Lists photo groups, one row per inner list, with a date header taken from the group's first
 * photo and a nested GridView of its photos. Selection lives in three places kept in step:
 * resultList for the selected photos, each PhotoInfo's checked flag, and checkPos for rows whose
 * whole group is marked. A row is toggled by tapping its left panel, or by calling setCheck before
 * that row is redrawn. Single photos toggle on grid item clicks. Grid contents arrive
 * asynchronously: getView asks SyncImageLoader to load by position, and the listener finds the row
 * through its position tag and installs an AddPhotoGridAdapter over that group.
 */
public class AddPhotoListAdapter extends BaseAdapter {
    private Context context;
    private ListView listView;
    private ArrayList<ArrayList<PhotoInfo>> photoList;
    private SyncImageLoader syncImageLoader;
    private AddPhotoGridAdapter addPhotoGridAdapter;
    private ArrayList<PhotoInfo> resultList;
    private float mLastMotionY;
    /**
     * This holds the row whose left panel getView hides; it is set through setposition and is -1
     * when no row is hidden.
     */
    private int pos = -1;
    private float distance;
    /**
     * This holds the positions of rows whose OK marker getView shows.
     */
    public ArrayList<Integer> checkPos;
    /**
     * This holds the row targeted by the pending setCheck request, or -1 when there is none.
     */
    private int ckeckPosition = -1;
    private boolean isCheck = false;
    private boolean isClick = false;

    private AddPhotoListAdapter() {
    }

    /**
     * The outer list is kept by reference, and the image loader is bound to the same ListView that
     * the listener later searches by tag.
     */
    public AddPhotoListAdapter(Context context, ArrayList<ArrayList<PhotoInfo>> photoList, ListView listview) {
        this.photoList = photoList;
        this.context = context;
        this.listView = listview;
        this.syncImageLoader = new SyncImageLoader(context, this.listView);
        this.addPhotoGridAdapter = new AddPhotoGridAdapter(context, new ArrayList<PhotoInfo>());
        this.resultList = new ArrayList<PhotoInfo>();
        this.checkPos = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return photoList.size();
    }

    public void addItem(ArrayList<PhotoInfo> moreList) {
        photoList.add(moreList);
    }

    public void setDataSource(ArrayList<ArrayList<PhotoInfo>> dataList) {
        this.photoList.clear();
        this.photoList.addAll(dataList);
    }

    /**
     * This returns the live selection list, which later taps keep changing.
     */
    public ArrayList<PhotoInfo> getSelectedPhotoList() {
        return resultList;
    }

    public ArrayList<ArrayList<PhotoInfo>> getDataSource() {
        return this.photoList;
    }

    public void setposition(int i) {
        this.pos = i;
    }

    /**
     * The request takes effect the next time getView binds that position. With isClick true, check
     * false clears the group and check true selects it, and getView then resets isClick so the
     * request applies once.
     */
    public void setCheck(boolean check, boolean isClick, int position) {
        this.isCheck = check;
        this.isClick = isClick;
        this.ckeckPosition = position;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * findViewWithTag matches the Integer position by equals. It returns null for a row that has
     * scrolled off, and in that case nothing is updated.
     */
    SyncImageLoader.OnImageLoadListener imageLoadListener = new SyncImageLoader.OnImageLoadListener() {

        @Override
        public void onImageLoad(Integer position, int curPosition) {
            View view = listView.findViewWithTag(position);

            if (view != null) {

                ArrayList<PhotoInfo> sortList = photoList.get(position);
                GridView addPhotoListItemGridView = (GridView) view.findViewById(R.id.addPhotoListItemGridView);

                // A new grid adapter is created on each callback, but it wraps the same PhotoInfo
                // objects, so checked flags set here are drawn by the grid.
                addPhotoListItemGridView.setAdapter(new AddPhotoGridAdapter(context, sortList));
            }
        }

        @Override
        public void onError(Integer position) {

        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new holder is built on every call, because the row's tag slot holds its position
        // rather than a holder.
        ViewHolder holder = new ViewHolder();
        ArrayList<PhotoInfo> sortList = this.photoList.get(position);
        // Each group must hold at least one photo, or get(0) throws IndexOutOfBoundsException.
        PhotoInfo info = sortList.get(0);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.add_photo_list_item, null);
        }
        holder.addPhotoListItemDayText = (TextView) convertView.findViewById(R.id.addPhotoListItemDayText);
        holder.addPhotoListItemYearMonthText = (TextView) convertView.findViewById(R.id.addPhotoListItemYearMonthText);
        holder.addPhotoListOKImageView = (ImageView) convertView.findViewById(R.id.addPhotoListOKImageView);
        holder.addPhotoListOKBgImageView = (ImageView) convertView.findViewById(R.id.addPhotoListOKBgImageView);
        holder.addPhotoListItemGridView = (GridView) convertView.findViewById(R.id.addPhotoListItemGridView);
        holder.addPhotoListLeft = (RelativeLayout) convertView.findViewById(R.id.addPhotoListLeft);

        convertView.setTag(position);// lets the image loader find this row by position

        // The long literal 1000l makes the product a long, so 1,400,000,000 seconds becomes
        // 1,400,000,000,000 milliseconds without int overflow.
        holder.addPhotoListItemDayText.setText(StringUtils.convertSecondsToDDString(info.getTime() * 1000l));
        holder.addPhotoListItemYearMonthText.setText(StringUtils.convertSecondsToMMYYYYString(info.getTime() * 1000l));
        final int pos1 = position;
        final ImageView addPhotoListOKImageView = holder.addPhotoListOKImageView;
        final GridView addPhotoListItemGridView = holder.addPhotoListItemGridView;

        // This counts only the grid cells currently attached, so the loops below touch just those
        // cells, not every photo in the group.
        final int count1 = addPhotoListItemGridView.getChildCount();

        if (pos == position) {
            holder.addPhotoListLeft.setVisibility(View.INVISIBLE);
        } else {
            holder.addPhotoListLeft.setVisibility(View.VISIBLE);
        }

        // This applies the pending setCheck request, but only when binding the row it was aimed
        // at.
        if (ckeckPosition == position) {
            if (!isCheck && isClick) {
                for (int i = 0; i < count1; i++) {
                    View view = addPhotoListItemGridView.getChildAt(i);
                    view.findViewById(R.id.addPhotoGridItemFlowView).setVisibility(View.INVISIBLE);
                    resultList.remove(sortList.get(i));
                    sortList.get(i).setChecked(false);
                }
                if (checkPos.contains(pos1)) {
                    for (int j = 0; j < checkPos.size(); j++) {
                        if (pos1 == checkPos.get(j)) {
                            checkPos.remove(j);
                        }
                    }
                }

            } else if (isClick) {
                for (int i = 0; i < count1; i++) {
                    View view = addPhotoListItemGridView.getChildAt(i);
                    view.findViewById(R.id.addPhotoGridItemFlowView).setVisibility(View.VISIBLE);
                    if (!resultList.contains(sortList.get(i))) {
                        resultList.add(sortList.get(i));
                    }
                    sortList.get(i).setChecked(true);
                }
                checkPos.add(pos1);
            }
            // Clearing the flag stops later rebinds of the same row from reapplying the request.
            isClick = false;
        }
        // The left panel is passed along with the position, and the loaded result comes back
        // through imageLoadListener.
        syncImageLoader.loadImage(position, imageLoadListener, holder.addPhotoListLeft);

        holder.addPhotoListItemGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                final ImageView addPhotoGridItemFlowView = (ImageView) view.findViewById(R.id.addPhotoGridItemFlowView);
                if (addPhotoGridItemFlowView.getVisibility() == View.VISIBLE) {
                    addPhotoGridItemFlowView.setVisibility(View.INVISIBLE);
                    resultList.remove(sortList.get(position));
                    sortList.get(position).setChecked(false);
                } else {
                    addPhotoGridItemFlowView.setVisibility(View.VISIBLE);
                    resultList.add(sortList.get(position));
                    sortList.get(position).setChecked(true);
                }
            }
        });

        ViewGroup.LayoutParams params = holder.addPhotoListItemGridView.getLayoutParams();
        // The division rounds up to whole rows: 7 photos give (7+2)/3 = 3 rows, or 270dp in
        // pixels, 6 photos give 2 rows, and 0 give height 0.
        params.height = (sortList.size() + 2) / 3 * DensityUtil.dip2px(context, 90);// 每行三张图片，按行数计算高度
        holder.addPhotoListItemGridView.setLayoutParams(params);

        // The marker is reset first because a recycled row may still show the previous row's
        // state, and then it is shown only if checkPos holds this position.
        holder.addPhotoListOKImageView.setVisibility(View.INVISIBLE);
        for (int k = 0; k < checkPos.size(); k++) {
            if (position == checkPos.get(k)) {
                holder.addPhotoListOKImageView.setVisibility(View.VISIBLE);
            }
        }

        // The toggle direction follows the OK marker's visibility, and the child count is read at
        // click time, not at bind time.
        View.OnClickListener choiceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int count = addPhotoListItemGridView.getChildCount();
                if (addPhotoListOKImageView.getVisibility() == View.VISIBLE) {
                    addPhotoListOKImageView.setVisibility(View.INVISIBLE);
                    for (int i = 0; i < count; i++) {
                        View view = addPhotoListItemGridView.getChildAt(i);
                        view.findViewById(R.id.addPhotoGridItemFlowView).setVisibility(View.INVISIBLE);
                        resultList.remove(sortList.get(i));
                        sortList.get(i).setChecked(false);
                    }
                    if (checkPos.contains(pos1)) {
                        for (int j = 0; j < checkPos.size(); j++) {
                            if (pos1 == checkPos.get(j)) {
                                checkPos.remove(j);
                            }
                        }
                    }

                } else {
                    addPhotoListOKImageView.setVisibility(View.VISIBLE);
                    for (int i = 0; i < count; i++) {
                        View view = addPhotoListItemGridView.getChildAt(i);
                        view.findViewById(R.id.addPhotoGridItemFlowView).setVisibility(View.VISIBLE);
                        if (!resultList.contains(sortList.get(i))) {
                            resultList.add(sortList.get(i));
                        }
                        sortList.get(i).setChecked(true);
                    }
                    checkPos.add(pos1);
                }
            }
        };
        // Tapping the left panel selects or clears the whole group at once.
        holder.addPhotoListLeft.setOnClickListener(choiceListener);
        return convertView;
    }

    private class ViewHolder {
        public TextView addPhotoListItemDayText;
        public TextView addPhotoListItemYearMonthText;
        public ImageView addPhotoListOKImageView;
        public ImageView addPhotoListOKBgImageView;
        public PullToRefreshGridView photoListItemGridView;
        public GridView addPhotoListItemGridView;
        public RelativeLayout addPhotoListLeft;
    }
}
