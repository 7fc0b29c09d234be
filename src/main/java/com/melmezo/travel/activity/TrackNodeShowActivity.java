/*
 * Displays one track entity passed as a serializable extra: its address, story, date, rating and a
 * grid of its photos. Whether the viewer owns the track decides if the fields can be edited and if
 * the delete button shows. On leaving, onBackPressed sends an edit through ReplyActivity.post only
 * for the owner and only on a change; it then updates TrackDAO and broadcasts. deleteTrack does
 * the same with a delete call, and both run on httpManager and finish through mHandler.
 */
package com.melmezo.travel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.ApiConstant;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.TrackDAO;
import com.melmezo.travel.service.entity.TrackEntity;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.utils.ToastUtil;

/**
 * Shows the footprint of the extra "target" with its photos. Its owner may change the place, story
 * and rating (saved on leaving) or delete it; TrackZoneHomeAcitivity hears of both by broadcast.
 */
public class TrackNodeShowActivity extends BaseActivity {
	private TrackEntity target;
	private CommonPreferenceDAO preferenceDAO;
	private EditText addressEdit;
	private EditText storyEdit;
	private RatingBar rateBar;
	private boolean isSelf;
	private String shownEvaluate;		// 打开时的评分

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_node_show);
		target = (TrackEntity) getIntent().getSerializableExtra("target");
		preferenceDAO = new CommonPreferenceDAO(this);
		isSelf = preferenceDAO.isLogined() && preferenceDAO.getLoginUserId().equals(target.getUserId());

		addressEdit = (EditText) findViewById(R.id.track_node_show_address);
		storyEdit = (EditText) findViewById(R.id.track_node_show_story);
		rateBar = (RatingBar) findViewById(R.id.track_node_show_rate);
		addressEdit.setText(target.getAddress());
		storyEdit.setText(target.getTitle());
		// bTime holds seconds and is scaled to milliseconds, so "1400000000" becomes
		// 1400000000000. Both parses share one try, so an unparsable bTime also leaves the rating
		// bar unset, and the NumberFormatException is ignored.
		try {
			((TextView) findViewById(R.id.track_node_show_btime)).setText(StringUtils
					.convertSecondsToYYMMDDString(Long.valueOf(target.getbTime()) * 1000));
			rateBar.setRating(Integer.parseInt(target.getEvaluate()));
		} catch (NumberFormatException e) {
		}
		// The baseline is read back from the bar, not from the entity. An evaluate that failed to
		// parse therefore counts as "0", and only a real change of stars triggers a save later.
		shownEvaluate = (int) rateBar.getRating() + "";
		// 别人的足迹只能看
		addressEdit.setEnabled(isSelf);
		storyEdit.setEnabled(isSelf);
		rateBar.setIsIndicator(!isSelf);

		GridView photoGrid = (GridView) findViewById(R.id.track_node_show_photos);
		photoGrid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return target.getPhotoList() == null ? 0 : target.getPhotoList().size();
			}

			@Override
			public Object getItem(int position) {
				return target.getPhotoList().get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(TrackNodeShowActivity.this).inflate(
							R.layout.track_node_show_photo_item, parent, false);
				}
				ImageLoadView photo = (ImageLoadView) convertView;
				// The placeholder is set before each load so that a recycled cell does not keep
				// showing the previous photo while the new 200 by 200 image is fetched.
				photo.setImageResource(R.drawable.track_defult_photo);
				photo.setImageUrl(ImageUtils.converImageUrl(200, 200, "c", target.getPhotoList().get(position).getPic()),
						mHandler);
				return convertView;
			}
		});

		findViewById(R.id.track_node_show_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The on-screen back arrow goes through onBackPressed, so it saves the same way as
				// the system back key.
				onBackPressed();
			}
		});
		View deleteView = findViewById(R.id.track_node_show_delete);
		deleteView.setVisibility(isSelf ? View.VISIBLE : View.GONE);
		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion waits for confirmation. The negative button has no listener and just
				// closes the dialog.
				new AlertDialog.Builder(TrackNodeShowActivity.this).setTitle(R.string.delete)
						.setPositiveButton(R.string.dialog_sure, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteTrack();
							}
						}).setNegativeButton(R.string.dialog_cancel, null).show();
			}
		});
	}

	/** Leaving saves the owner's changes first. */
	@Override
	public void onBackPressed() {
		final String address = addressEdit.getText().toString().trim();
		final String title = storyEdit.getText().toString().trim();
		final String evaluate = (int) rateBar.getRating() + "";
		// Nothing is sent if the viewer is not the owner, or if the address, title and whole-star
		// rating all match what was shown. For example, changing 4 stars to 4.5 still compares "4"
		// and saves nothing.
		if (!isSelf || (address.equals(target.getAddress()) && title.equals(target.getTitle())
				&& evaluate.equals(shownEvaluate))) {
			finish();
			return;
		}
		httpManager.submit(new Runnable() {
			@Override
			public void run() {
				try {
					ReplyActivity.post(ApiConstant.TRAVEL517_API_EDITTRACK, "sessionId", preferenceDAO.getSessionId(),
							"trackId", target.getId(), "title", title, "address", address, "evaluate", evaluate);
					// The entity is changed only after the post returns without an exception. It
					// is then written to TrackDAO and broadcast as update.trackpoint with the new
					// values, kept inside this app by setPackage.
					target.setTitle(title);
					target.setAddress(address);
					target.setEvaluate(evaluate);
					new TrackDAO(TrackNodeShowActivity.this).update(target, "id = ?", new String[] { target.getId() });
					Intent intent = new Intent("update.trackpoint");
					intent.setPackage(getPackageName());
					intent.putExtra("title", title);
					intent.putExtra("address", address);
					intent.putExtra("evaluate", evaluate);
					sendBroadcast(intent);
				} catch (Exception e) {
					ToastUtil.threadShow(getApplicationContext(), mHandler, R.string.network_bad);
				}
				// finish is posted whether or not the edit succeeded. After a failure the toast
				// shows, the screen still closes, and the entity and database keep their old
				// values.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		});
	}

	private void deleteTrack() {
		httpManager.submit(new Runnable() {
			@Override
			public void run() {
				try {
					ReplyActivity.post(ApiConstant.TRAVEL517_API_DELTRACK, "sessionId", preferenceDAO.getSessionId(),
							"trackId", target.getId());
					// The local row is removed and the broadcast sent only after the server call
					// succeeds. On failure only the toast appears, and the screen stays open.
					new TrackDAO(TrackNodeShowActivity.this).delete("id = ?", new String[] { target.getId() });
					Intent intent = new Intent("delete.trackpoint");
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				} catch (Exception e) {
					ToastUtil.threadShow(getApplicationContext(), mHandler, R.string.network_bad);
				}
			}
		});
	}
}
