/*
 * Binds a list of users to rows that show a portrait, a name and a follow or unfollow button, and
 * lets each row's button follow or unfollow that user through TravelService. A tap shows the
 * adapter's progress dialog, submits the network call to the supplied HttpTaskManager, and posts
 * the result through the Handler, which swaps the button image, updates the entity and shows a
 * toast. The adapter keeps the caller's list by reference, so addNextData and clearAll change that
 * list directly, and none of these methods call notifyDataSetChanged. One progress dialog field
 * serves every row, and taps are ignored while it is showing.
 */
package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.net.HttpTaskManager;
import com.melmezo.travel.views.CustomProgressDialog;

import java.util.ArrayList;

public class FollowsListAdapter extends BaseAdapter {
    /**
     * Held by reference from the constructor or setFollowList; the caller's list and this one are
     * the same object.
     */
    private ArrayList<UserEntity> followList;
    /**
     * Used both for image loading and to post network results; those results change views, so this
     * Handler has to run on the UI thread's looper.
     */
    private Handler mHandler;
    private String sessionId;
    private String userId;
    private TravelService service;
    private HttpTaskManager httpTaskManager;
    private CustomProgressDialog progressDialog = null;

    public FollowsListAdapter(Context mContext, ArrayList<UserEntity> followList, Handler mHandler, String sid,
            String uid, HttpTaskManager doTask) {
        this.mContext = mContext;
        this.followList = followList;
        this.mHandler = mHandler;
        this.sessionId = sid;
        this.userId = uid;
        service = new TravelService();
        this.httpTaskManager = doTask;
    }

    /**
     * Appends to the held list and returns that same object; an empty nextList changes nothing,
     * and a null one makes ArrayList.addAll throw NullPointerException.
     */
    public ArrayList<UserEntity> addNextData(ArrayList<UserEntity> nextList) {
        followList.addAll(nextList);
        return followList;
    }

    public void clearAll() {
        if (followList.size() > 0) {
            followList.clear();
        }
    }

    /**
     * Assigned in the constructor; used to inflate rows, show toasts and create the progress
     * dialog.
     */
    private Context mContext;

    public ArrayList<UserEntity> getFollowList() {
        return followList;
    }

    public void setFollowList(ArrayList<UserEntity> followList) {
        this.followList = followList;
    }

    @Override
    public int getCount() {
        return followList.size();
    }

    @Override
    public Object getItem(int position) {
        return followList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when rows are inserted or removed above.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserEntityHolder holder;
        // Only a new row is inflated and its child views looked up; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.personal_concern_funs_item_view, null);
            holder = new UserEntityHolder();
            holder.face = (ImageLoadView) convertView.findViewById(R.id.portraitIcon);
            holder.name = (TextView) convertView.findViewById(R.id.userNameText);
            holder.operate = (ImageView) convertView.findViewById(R.id.set_attention);
            convertView.setTag(holder);
        } else {
            holder = (UserEntityHolder) convertView.getTag();
        }

        final UserEntity userEntity = followList.get(position);
        holder.face.setImageUrl(userEntity.getFace(), mHandler);
        holder.name.setText(userEntity.getName());
        // The button image follows the entity's flag at bind time: the cancel image for a followed
        // user, the add image otherwise.
        if (userEntity.isFollow()) {
            holder.operate.setBackgroundResource(R.drawable.personal_cancel_attention);

        } else {
            holder.operate.setBackgroundResource(R.drawable.personal_add_attention);

        }
        // A new listener replaces the one left on a recycled view, so the button always acts on
        // the entity at this position.
        holder.operate.setOnClickListener(new Listener(holder.operate, userEntity, userEntity.isFollow()));
        return convertView;
    }

    /**
     * Caches the three child views so a recycled row skips findViewById.
     */
    private static class UserEntityHolder {
        ImageLoadView face;
        TextView name;
        ImageView operate;

    }

    /**
     * Keeps its own follow flag, seeded from the entity. Later taps on the same row read this
     * flag, and a request that succeeds also sets the entity's flag for the row's next bind.
     */
    class Listener implements View.OnClickListener {
        ImageView imageView;
        UserEntity entity;
        private boolean follow;

        public Listener(ImageView view, UserEntity entity, boolean flag) {
            imageView = view;
            this.entity = entity;
            this.follow = flag;
        }

        @Override
        public void onClick(View v) {
            // While a request's dialog is still showing, further taps on any row are dropped.
            if (progressDialog == null || !progressDialog.isShowing()) {
                // 加关注
                if (!follow) {
                    startProgressDialog("");
                    // 网络操作放在一个额外的线程中

                    httpTaskManager.submit(new Runnable() {
                        @Override
                        public void run() {
                            // 关注用户
                            try {
                                // Runs on the task manager's thread. The call succeeded exactly
                                // when the user is now followed.
                                follow = service.invokeFollow(sessionId, entity.getId());

                            } catch (ServiceException e) {
                                Log.e("ServiceException", e.getMessage());
                                // A thrown ServiceException counts as a failed follow.
                                follow = false;
                            }

                            // 通知图标变换
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (follow) {
                                        imageView.setBackgroundResource(R.drawable.personal_cancel_attention);
                                        entity.setFollow(true);
                                        Toast.makeText(mContext, "关注成功", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(mContext, "关注失败", Toast.LENGTH_SHORT).show();
                                    }

                                    // This also clears the dialog field, which lets the next tap
                                    // pass the guard above.
                                    stopProgressDialog();
                                }
                            });
                        }
                    });
                } else {
                    startProgressDialog("");

                    // 网络操作放在一个额外的线程中
                    httpTaskManager.submit(new Runnable() {
                        @Override
                        public void run() {
                            // 取消关注用户
                            try {

                                // follow stays true unless the call succeeded, so a failed
                                // unfollow is tried again on the next tap.
                                follow = !service.invokeUnFollow(sessionId, entity.getId());

                            } catch (ServiceException e) {
                                Log.e("ServiceException", e.getMessage());
                                // A thrown ServiceException keeps the user marked as followed.
                                follow = true;
                            }

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 通知图标变换
                                    if (!follow) {
                                        imageView.setBackgroundResource(R.drawable.personal_add_attention);
                                        entity.setFollow(false);
                                        Toast.makeText(mContext, "取消关注成功", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(mContext, "取消关注失败", Toast.LENGTH_SHORT).show();
                                    }

                                    stopProgressDialog();
                                }
                            });
                        }
                    });
                }

            }

        }
    }

    /**
     * The dialog is created lazily, and the message is set only on creation, so toastStr has no
     * effect while a dialog already exists.
     */
    private void startProgressDialog(String toastStr) {

        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(mContext);
            progressDialog.setMessage(toastStr);
        }
        progressDialog.show();

    }

    /**
     * Setting the field to null makes the next startProgressDialog build a new dialog.
     */
    private void stopProgressDialog() {

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
