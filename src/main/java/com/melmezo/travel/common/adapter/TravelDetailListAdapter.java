package com.melmezo.travel.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.activity.PlaceAddCommentActivity;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.common.voice.VoicePlayer;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.utils.DensityUtil;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.views.StarLinearView;
import com.melmezo.travel.views.VoiceButton;

import java.util.ArrayList;

/**
 * The records of a travel, one row layout per record type, followed by one "end" row. So
 * getCount() is the record count plus one, and position n below it is record n. The end row
 * takes no clicks.
 */
public class TravelDetailListAdapter extends BaseAdapter {
	/**
	 * Row layouts by view type: 0 is the end row, 1 to 9 the record types of RecordEntity.
	 */
	private static final int[] ROW_LAYOUTS = { R.layout.travel_detail_list_item_end,
			R.layout.travel_detail_list_item_day, R.layout.travel_detail_list_item_place,
			R.layout.travel_detail_list_item_restaurant, R.layout.travel_detail_list_item_hotel,
			R.layout.travel_detail_list_item_tip, R.layout.travel_detail_list_item_photo,
			R.layout.travel_detail_list_item_text, R.layout.travel_detail_list_item_voice,
			R.layout.travel_detail_list_item_video };

	/**
	 * Title, stars and description of the place header types 2 to 5, here and in the browser pages.
	 */
	private static final int[][] HEADER_IDS = {
			{ R.id.placeTextView, R.id.placeStarView, R.id.placeDescriptionTextView },
			{ R.id.restaurantTitleTextView, R.id.restaurantStarView, R.id.restaurantDescriptionTextView },
			{ R.id.hotelTitleTextView, R.id.hotelStarView, R.id.hotelDescriptionTextView },
			{ R.id.tipTitleTextView, R.id.tipStarView, R.id.tipDescriptionTextView } };

	private Context context;
	private ArrayList<RecordEntity> recordList;
	private Handler handler;
	/**
	 * The travel is the logged-in user's own: unrated places offer a review button.
	 */
	private boolean isSelf = false;

	public TravelDetailListAdapter(Context context, ArrayList<RecordEntity> recordList, Handler handler) {
		this.context = context;
		this.recordList = recordList;
		this.handler = handler;
	}

	/**
	 * Takes the list object itself, so a list built on a worker thread swaps in whole.
	 */
	public void setDataSource(ArrayList<RecordEntity> recordList) {
		this.recordList = recordList;
	}

	public ArrayList<RecordEntity> getDataSource() {
		return recordList;
	}

	public void setIsself(boolean isSelf) {
		this.isSelf = isSelf;
	}

	@Override
	public int getCount() {
		return recordList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position < recordList.size() ? recordList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return ROW_LAYOUTS.length;
	}

	@Override
	public int getItemViewType(int position) {
		if (position >= recordList.size()) {
			return 0;
		}
		return rowType(recordList.get(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position < recordList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(ROW_LAYOUTS[type], null);
		}
		if (type == 0) {
			return convertView;
		}
		final RecordEntity entity = recordList.get(position);
		switch (type) {
		case 1:
			bindDay(convertView, recordList, position);
			break;
		case 6:
			ImageLoadView pic = (ImageLoadView) convertView.findViewById(R.id.picImageLoadView);
			// Full row width, the height kept to the photo's proportions (3:2 when unknown).
			int width = context.getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(context, 20);
			int height = entity.getWidth() > 0 && entity.getHeight() > 0 ? width * entity.getHeight()
					/ entity.getWidth() : width * 2 / 3;
			pic.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			pic.setImageResource(R.drawable.home_list_image_bg);
			pic.setImageUrl(ImageUtils.converImageUrl(entity.getPic(), "f"), handler);
			setTextOrHide((TextView) convertView.findViewById(R.id.photoInfoTextView), entity.getInfo());
			bindMedia(convertView, entity);
			bindCounts(convertView, entity);
			break;
		case 7:
			((TextView) convertView.findViewById(R.id.contentTextView)).setText(entity.getInfo());
			bindCounts(convertView, entity);
			break;
		case 8:
		case 9:
			bindMedia(convertView, entity);
			break;
		default:
			bindHeader(convertView, entity);
			if (type == 2) {
				View button = convertView.findViewById(R.id.palceCommentButton);
				button.setVisibility(isSelf && entity.getEvaluate() == 0 ? View.VISIBLE : View.GONE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, PlaceAddCommentActivity.class);
						intent.putExtra("recordId", entity.getId());
						context.startActivity(intent);
					}
				});
			}
			break;
		}
		return convertView;
	}

	private void bindCounts(View view, RecordEntity entity) {
		((ImageView) view.findViewById(R.id.zanItemImageView)).setImageResource(entity.getZaned() == 0 ? R.drawable.zan0
				: R.drawable.zan4);
		((TextView) view.findViewById(R.id.zanItemTextView)).setText(String.valueOf(entity.getRecommendCount()));
		((TextView) view.findViewById(R.id.commentItemTextView)).setText(String.valueOf(entity.getCommentCount()));
	}

	/**
	 * The view type of a record: its record type, with an unknown type shown as text.
	 */
	static int rowType(RecordEntity entity) {
		int type = entity.getRecordType();
		return type == 0 ? 7 : type;
	}

	/**
	 * The day records counted up to position: 1 for the travel's first day.
	 */
	static int dayNumber(ArrayList<RecordEntity> list, int position) {
		int dayNum = 0;
		for (int i = 0; i <= position; i++) {
			if (list.get(i).getRecordType() == 1) {
				dayNum++;
			}
		}
		return dayNum;
	}

	/**
	 * "第N天" and the date of the day record at position.
	 */
	static void bindDay(View view, ArrayList<RecordEntity> list, int position) {
		((TextView) view.findViewById(R.id.dayTextView)).setText("第" + dayNumber(list, position) + "天");
		((TextView) view.findViewById(R.id.dateTextView)).setText(list.get(position).getDay());
	}

	/**
	 * A place, restaurant, hotel or tip: its name, the stars when rated, and the review.
	 */
	static void bindHeader(View view, RecordEntity entity) {
		int[] ids = HEADER_IDS[entity.getRecordType() - 2];
		((TextView) view.findViewById(ids[0])).setText(entity.getPlaceName());
		StarLinearView stars = (StarLinearView) view.findViewById(ids[1]);
		stars.setevaluate(entity.getEvaluate());
		stars.setVisibility(entity.getEvaluate() > 0 ? View.VISIBLE : View.GONE);
		setTextOrHide((TextView) view.findViewById(ids[2]), entity.getInfo());
	}

	/**
	 * The voice button (photo or voice record) and the video button, where the layout holds them.
	 */
	static void bindMedia(View view, final RecordEntity entity) {
		final VoiceButton voiceButton = (VoiceButton) view.findViewById(R.id.detailItemVoiceBtn);
		if (voiceButton != null) {
			voiceButton.setVisibility(TextUtils.isEmpty(entity.getVoice()) ? View.GONE : View.VISIBLE);
			voiceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VoicePlayer.getInstance().play(entity.getVoice(), new VoicePlayer.VoicePlayCallback() {
						@Override
						public void onVoiceStopCallback() {
							voiceButton.setImageResource(R.drawable.voice_play);
							voiceButton.stopPlayAnimation();
						}

						@Override
						public void onVoiceStartCallback(long time) {
							voiceButton.setImageResource(R.drawable.voice_pause);
							voiceButton.startPlayAnimation(time);
						}
					});
				}
			});
		}
		TextView durationText = (TextView) view.findViewById(R.id.voiceDurationTextView);
		if (durationText != null) {
			int duration = entity.getRecordType() == 9 ? entity.getVideoDuration() : entity.getDuration();
			durationText.setText(duration + "\"");
		}
		View video = view.findViewById(R.id.iv_play_video);
		if (video != null) {
			video.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(entity.getVideo()), "video/*");
					v.getContext().startActivity(intent);
				}
			});
		}
	}

	private static void setTextOrHide(TextView textView, String text) {
		textView.setText(text);
		textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
