package com.melmezo.travel.common.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.activity.TrackZoneHomeAcitivity;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.entity.TrackEntity;
import com.melmezo.travel.service.entity.TrackPhotoEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.net.HttpTaskManager;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.ProcessImageUtil;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.utils.ToastUtil;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Footprints: date, title, address and the first photo. On one's own page the photo spot picks a
 * gallery photo for that footprint (TrackZoneHomeAcitivity hands the result to getGalleryResult).
 */
public class TrackListAdapter extends BaseAdapter {
	/**
	 * The row whose photo spot was tapped last, -1 before any.
	 */
	public int changePos = -1;
	/**
	 * The photo uploaded last, and the photo list of the footprint at changePos that holds it.
	 */
	public TrackPhotoEntity pEntity;
	public ArrayList<TrackPhotoEntity> photoArrayList;

	private Context context;
	private ArrayList<TrackEntity> trackList;
	private Handler handler;
	private HttpTaskManager httpManager;
	private boolean isSelf;

	public TrackListAdapter(Context context, ArrayList<TrackEntity> trackList, Handler handler,
			HttpTaskManager httpManager, boolean isSelf) {
		this.context = context;
		this.trackList = trackList;
		this.handler = handler;
		this.httpManager = httpManager;
		this.isSelf = isSelf;
	}

	public void add(TrackEntity entity) {
		trackList.add(entity);
	}

	/**
	 * The held list itself: removing from it removes the row.
	 */
	public ArrayList<TrackEntity> getList() {
		return trackList;
	}

	public void setList(ArrayList<TrackEntity> trackList) {
		this.trackList = trackList;
	}

	@Override
	public int getCount() {
		return trackList.size();
	}

	@Override
	public Object getItem(int position) {
		return trackList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.track_list_item, null);
		}
		TrackEntity entity = trackList.get(position);
		String time = "";
		try {
			// bTime is in seconds.
			time = StringUtils.convertSecondsToYYMMDDString(Long.valueOf(entity.getbTime()) * 1000);
		} catch (Exception e) {
		}
		((TextView) convertView.findViewById(R.id.track_time_text)).setText(time);
		((TextView) convertView.findViewById(R.id.track_head_title)).setText(entity.getTitle());
		((TextView) convertView.findViewById(R.id.track_snippet)).setText(entity.getAddress());

		ImageLoadView photo = (ImageLoadView) convertView.findViewById(R.id.track_node_photo);
		ArrayList<TrackPhotoEntity> photos = entity.getPhotoList();
		boolean hasPhoto = photos != null && photos.size() > 0;
		// Without a photo the spot shows only on one's own page, as the place to add one.
		photo.setVisibility(hasPhoto || isSelf ? View.VISIBLE : View.GONE);
		photo.setImageResource(R.drawable.track_defult_photo);
		if (hasPhoto) {
			photo.setImageUrl(ImageUtils.converImageUrl(100, 100, "c", photos.get(0).getPic()), handler);
		}
		if (isSelf) {
			photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changePos = position;
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					((Activity) context).startActivityForResult(intent, TrackZoneHomeAcitivity.PICK_PHOTO_GLLARY);
				}
			});
		}
		return convertView;
	}

	/**
	 * Uploads the picked photo to the footprint at changePos, then adds it to that footprint's
	 * photos. Nothing happens without a picked photo.
	 */
	public void getGalleryResult(int requestCode, int resultCode, Intent data) throws FileNotFoundException {
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || changePos < 0
				|| changePos >= trackList.size()) {
			return;
		}
		Uri uri = data.getData();
		// Decoded at most about 1024 px on its longer side.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
		final String path = ProcessImageUtil.saveImageToSDCard(bitmap);
		if (path == null) {
			ToastUtil.show(context, R.string.modify_user_photo_sdcard_unavailable);
			return;
		}
		final TrackEntity track = trackList.get(changePos);
		final String sessionId = new CommonPreferenceDAO(context).getSessionId();
		httpManager.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final TrackPhotoEntity photo = new TravelService().invokeAddTrackPhoto(sessionId, track.getId(), path,
							track.getLat(), track.getLng(), track.getbTime());
					handler.post(new Runnable() {
						@Override
						public void run() {
							pEntity = photo;
							photoArrayList = track.getPhotoList() != null ? track.getPhotoList()
									: new ArrayList<TrackPhotoEntity>();
							photoArrayList.add(photo);
							track.setPhotoList(photoArrayList);
							notifyDataSetChanged();
						}
					});
				} catch (ServiceException e) {
					ToastUtil.threadShow(context, handler, R.string.network_bad);
				}
			}
		});
	}
}
