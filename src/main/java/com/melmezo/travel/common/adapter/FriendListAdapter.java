/*
 * Shows social-network friends in a filterable list, where each row is either an invite entry that
 * opens CallFriendActivity or a linked user whose button follows or unfollows them through
 * TravelService. setData, resetdata and addData replace or extend the list and sort it by
 * SnsUser.State through SnsComparator; none of them call notifyDataSetChanged. Taps run the
 * network call on the HttpTaskManager with the session id from CommonPreferenceDAO and post view
 * changes through the Handler. getFilter keeps the unfiltered list in orgList and swaps users for
 * the filtered result.
 */
package com.melmezo.travel.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.activity.CallFriendActivity;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.common.share.SnsUser;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.net.HttpTaskManager;
import com.melmezo.travel.views.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendListAdapter extends BaseAdapter implements Filterable {
	private Context context;
	private List<SnsUser> users;
	/**
	 * Unfiltered list captured by the first filtering; setData and resetdata set it back to null,
	 * while addData and clearData leave it.
	 */
	private List<SnsUser> orgList;
	private HttpTaskManager taskManager;
	private Handler handler;
	private int type;
	private TravelService service;
	private CommonPreferenceDAO dao;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Orders users by their State enum, which compareTo ranks by declaration order.
	 */
	Comparator<SnsUser> comparator;

	public FriendListAdapter(List<SnsUser> users, Context context, HttpTaskManager taskManager, Handler handler,
			int type) {
		this.users = users;
		this.context = context;
		this.taskManager = taskManager;
		this.handler = handler;
		this.type = type;
		this.service = new TravelService();
		this.dao = new CommonPreferenceDAO(context);
		comparator = new SnsComparator();

	}

	/**
	 * The dialog is created lazily, and its message is set only on creation, so a later call with
	 * a different message keeps the first one.
	 */
	private void startProgressDialog(String toastStr) {

		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(context);
			progressDialog.setMessage(toastStr);
		}
		progressDialog.show();

	}

	private void stopProgressDialog() {

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Sorting happens in place, so the caller's list is reordered too.
	 */
	public void setData(List<SnsUser> users) {
		this.users = users;
		orgList = null;
		Collections.sort(this.users, comparator);

	}

	/**
	 * The old list is emptied before the swap; if the argument is that same list object, it ends
	 * up empty.
	 */
	public void resetdata(List<SnsUser> users) {
		if (this.users.size() > 0) {
			this.users.clear();
		}

		this.users = users;
		orgList = null;
		Collections.sort(this.users, comparator);

	}

	/**
	 * The whole list is sorted again after appending, so new users land in their state's place
	 * rather than at the end.
	 */
	public void addData(List<SnsUser> users) {

		this.users.addAll(users);
		Collections.sort(this.users, comparator);

	}

	public void clearData() {
		if (this.users.size() > 0) {
			// Removing the list's own elements from itself empties it.
			this.users.removeAll(this.users);
		}
	}

	@Override
	public int getCount() {
		return this.users.size();
	}

	@Override
	public Object getItem(int position) {
		return this.users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view is reused only when it carries a holder tag; otherwise a fresh row is
		// inflated.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.friend_list_item, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.friend_item_name_text);
			holder.photoImage = (ImageLoadView) convertView.findViewById(R.id.friend_item_photo_image);
			holder.rightImg = (ImageView) convertView.findViewById(R.id.friend_item_right_image);
			convertView.setTag(holder);
		}
		SnsUser user = users.get(position);
		// Invite rows use name and smallImageUrl; all other rows use hostName and hostImageUrl.
		if (SnsUser.State.invite == user.state) {
			holder.photoImage.setImageUrl(user.smallImageUrl, handler);
			holder.nameText.setText(user.name);
			holder.rightImg.setImageResource(R.drawable.invite);

		} else {
			holder.nameText.setText(user.hostName);
			holder.photoImage.setImageUrl(user.hostImageUrl, handler);
			// Any state other than follow or notfollow sets no image, so the button keeps the
			// image it already has.
			switch (user.state) {
			case follow:
				holder.rightImg.setImageResource(R.drawable.cancel_fans);
				break;
			case notfollow:
				holder.rightImg.setImageResource(R.drawable.fans);
				break;
			default:
				break;
			}
		}
		if (user.state == SnsUser.State.invite) {
			holder.rightImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context, CallFriendActivity.class);
					context.startActivity(intent);
				}
			});
		} else {
			// The listener is seeded from the state at bind time.
			holder.rightImg.setOnClickListener(new Listener(holder.rightImg, user.state, user));
		}
		return convertView;
	}

	static class ViewHolder {
		public ImageLoadView photoImage;
		public TextView nameText;
		public ImageView rightImg;
	}

	class Listener implements View.OnClickListener {
		ImageView imageView;
		SnsUser user;
		private boolean follow;

		/**
		 * A state that is neither follow nor notfollow leaves follow at its default false, so a
		 * tap tries to follow.
		 */
		public Listener(ImageView view, SnsUser.State state, SnsUser user) {

			this.imageView = view;
			this.user = user;
			if (state == SnsUser.State.follow) {
				follow = true;
			}
			if (state == SnsUser.State.notfollow) {
				follow = false;
			}
		}

		@Override
		public void onClick(View v) {

			// Each tap submits a request; the string passed here becomes the dialog's message only
			// when the dialog is newly created.
			if (!follow) {
				startProgressDialog("关注成功");
				taskManager.submit(new Runnable() {

					@Override
					public void run() {
						// 关注用户
						Log.e("关注成功", "handler return");
						try {

							// If the call throws, follow keeps its false value, so the posted
							// result below also takes the failure branch.
							follow = service.invokeFollow(dao.getSessionId(), user.uid);

						} catch (ServiceException e1) {
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(context, "关注失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
						handler.post(new Runnable() {
							public void run() {
								// 通知图标变换

								Log.e("guanzhu", "fanhui");

								if (follow) {
									imageView.setImageResource(R.drawable.personal_cancel_attention);

									// Changing the user's state makes the next bind of this row
									// show the followed image.
									user.state = SnsUser.State.follow;

								} else {
									Toast.makeText(context, "关注失败", Toast.LENGTH_SHORT).show();
								}
								stopProgressDialog();

							}
						});

					}
				});

			} else {
				startProgressDialog("取消关注成功");

				// 网络操作放在一个额外的线程中
				taskManager.submit(new Runnable() {
					@Override
					public void run() {
						// 取消关注用户
						try {

							// If the call throws, follow stays true, so the posted result takes
							// the failure branch.
							follow = !service.invokeUnFollow(dao.getSessionId(), user.uid);

						} catch (ServiceException e) {
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(context, "取消关注失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
						// 通知图标变换
						handler.post(new Runnable() {
							@Override
							public void run() {
								// follow stays true unless invokeUnFollow succeeded, so a
								// failed unfollow is tried again on the next tap.
								if (!follow) {
									imageView.setImageResource(R.drawable.personal_add_attention);
									user.state = SnsUser.State.notfollow;
								} else {
									Toast.makeText(context, "取消关注失败", Toast.LENGTH_SHORT).show();
								}

								stopProgressDialog();

							}
						});
					}
				});

			}
		}
	}

	@Override
	public Filter getFilter() {
		// The first filtering stores the list held at that moment in orgList. Later filters
		// search that list, until setData or resetdata gives a new one.
		Filter filter = new Filter() {

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// From here on users is the filtered list, so later addData or clearData act on
				// it, not on orgList.
				users = (List<SnsUser>) results.values; // has the filtered values
				notifyDataSetChanged(); // notifies the data with new filtered values
			}

			@Override
			@SuppressLint("DefaultLocale")
			protected FilterResults performFiltering(CharSequence constraint) { // runs on a background thread
				FilterResults fr = new FilterResults();
				List<SnsUser> resutls = new ArrayList<SnsUser>();
				// The first filter captures the current list; later filters search that saved
				// list.
				if (orgList == null)
					orgList = users;
				// A null constraint leaves the result empty, so the list shows nothing; a
				// constraint such as "an" matches hostName "Anna" because both sides are
				// lowercased.
				if (constraint != null) {
					if (orgList != null && orgList.size() > 0) {
						for (SnsUser s : orgList) {
							// Users without a hostName are matched on name instead.
							if (!TextUtils.isEmpty(s.hostName)) {
								if (s.hostName.toLowerCase().contains(constraint.toString().toLowerCase())) {
									resutls.add(s);
								}
							} else {
								if (s.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
									resutls.add(s);
								}
							}
						}
					}

				}
				fr.values = resutls;
				return fr;
			}
		};
		return filter;
	}

	private class SnsComparator implements Comparator<SnsUser> {

		@Override
		public int compare(SnsUser one, SnsUser two) {
			return one.state.compareTo(two.state);
		}
	}

}
