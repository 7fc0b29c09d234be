/*
 * Feeds a list of travel entries, each row showing a cover image sized to the screen width, a
 * title, an author, and a date with day and photo counts; tapping the author opens
 * UserHomeActivity for that user. Every getView call inflates a new row and ignores convertView.
 * addItems and setDataSource change the list passed to the constructor.
 */
package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.activity.UserHomeActivity;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.utils.DensityUtil;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.StringUtils;

import java.util.ArrayList;

public class HomeListAdapter extends BaseAdapter {

    private class ViewHolder {
        public ImageLoadView imageLoadView;
        public TextView titleTextView;
        public TextView authorTextView;
        public TextView timeCountTextView;
    }

    private HomeListAdapter() {

    }

    /**
     * Static, so each construction overwrites it for all instances.
     */
    private static float scale;
    private Handler handler;
    private Context context;
    private ArrayList<TravelEntity> travelList;
    /**
     * Screen width in pixels, read once in the constructor.
     */
    private int windowWidth;

    public HomeListAdapter(Context context, ArrayList<TravelEntity> travelList, Handler handler) {
        this.context = context;
        this.travelList = travelList;
        this.handler = handler;
        scale = context.getResources().getDisplayMetrics().density;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.windowWidth = wm.getDefaultDisplay().getWidth();
    }

    @Override
    public int getCount() {
        return travelList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the TravelEntity.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Appends to the held list; the caller must call notifyDataSetChanged for the rows to update.
     */
    public void addItems(ArrayList<TravelEntity> moreList) {
        this.travelList.addAll(moreList);
    }
    
    /**
     * Clearing first means passing the held list itself leaves it empty.
     */
    public void setDataSource(ArrayList<TravelEntity> dataList) {
        this.travelList.clear();
        this.addItems(dataList);
    }
    
    public ArrayList<TravelEntity> getDataSource() {
        return this.travelList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No recycling: a new row is inflated and its views looked up on every call.
        ViewHolder holder = new ViewHolder();
        View view = LayoutInflater.from(context).inflate(R.layout.home_list_item, null);
        holder.imageLoadView = (ImageLoadView) view.findViewById(R.id.homeListItemImageLoadView);
        holder.titleTextView = (TextView) view.findViewById(R.id.homeListItemTitleTextView);
        holder.authorTextView = (TextView) view.findViewById(R.id.homeListItemAuthorTextView);
        holder.timeCountTextView = (TextView) view.findViewById(R.id.homeListItemTimeCountTextView);

        final TravelEntity entity = travelList.get(position);

        // 图片的宽度 = 屏幕宽度 - paddingLeft - paddingRight
        int width = this.windowWidth - DensityUtil.dip2px(context, 20);
        // 图片的高度 = 图片宽度 * 10 / 15
        int height = width * 2 / 3;
        // With a 1080 px screen and 20 dp taken as 60 px, width is 1020 and height 680; these
        // params assume the image's parent is a RelativeLayout.
        holder.imageLoadView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        // 对原始图片url进行转换
        String imageUrl = ImageUtils.converImageUrl(width, height, "f", entity.getCover());
        holder.imageLoadView.setTag(imageUrl);
        holder.imageLoadView.setImageUrl(imageUrl, handler);
        holder.titleTextView.setText(entity.getTitle());
        holder.authorTextView.setText(entity.getUserName());
        StringBuffer timeCountBuffer = new StringBuffer();
        // oTime is multiplied by 1000 before formatting; for 3 days and 12 photos the text ends
        // with "[3天12图]".
        timeCountBuffer.append(StringUtils.convertSecondsToYYMMDDString(Long.valueOf(entity.getoTime()).longValue() * 1000))
                .append("[").append(entity.getDayCount()).append("天").append(entity.getPhotoCount()).append("图]");
        String timeCountText = timeCountBuffer.toString();
        holder.timeCountTextView.setText(timeCountText);
        // 跳转到个人主页
        holder.authorTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserHomeActivity.class);
                // The author's user id goes to UserHomeActivity under the "userId" key.
                intent.putExtra("userId", entity.getUserId());
                context.startActivity(intent);
            }
        });
        return view;
    }
}
