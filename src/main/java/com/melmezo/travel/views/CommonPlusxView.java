/*
 * A plus button that fans out three action icons with labels over a fading arc, and opens an
 * activity for each icon. Every click first passes through the travel lookup in onClickItem. That
 * lookup reads, and may rewrite, the last-edited travel id in CommonPreferenceDAO, and it opens
 * CreateTravelActivity instead when the logged-in user has no travel. Open or closed is not kept
 * in a field: it is read from the visibility of arcV, which shows() and hides() set and which the
 * two animation methods drive.
 */
package com.melmezo.travel.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.melmezo.travel.R;
import com.melmezo.travel.activity.AddPhotoListActivity;
import com.melmezo.travel.activity.AddTextActivity;
import com.melmezo.travel.activity.CameraActivity;
import com.melmezo.travel.activity.CreateTravelActivity;
import com.melmezo.travel.activity.MineTravelDetailSimpleActivity;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.TravelEntity;

public class CommonPlusxView extends RelativeLayout {

	/**
	 * Milliseconds for the plus-icon rotation and the arc fade; the icon and label motion uses the
	 * durations in the XML animations.
	 */
	private static final long ANI_DURATION = 300L;

	public CommonPlusxView(Context context) {
		super(context);
		initView();
	}

	public CommonPlusxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CommonPlusxView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Every constructor ends here, so each instance inflates common_plusx into itself and starts
	 * closed. plusShadow is not touched by hides(), so its first visibility comes from the layout.
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.common_plusx, this);
		hides();
		findViewById(R.id.plusV).setOnClickListener(mOnClickListener);
		findViewById(R.id.paizhaoV).setOnClickListener(mOnClickListener);
		findViewById(R.id.guijiV).setOnClickListener(mOnClickListener);
		findViewById(R.id.wenziV).setOnClickListener(mOnClickListener);
		findViewById(R.id.plusShadow).setOnClickListener(mOnClickListener);

	}
	/**
	 * One shared listener sends every click to onClickItem, which picks the action by view id.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onClickItem(v);
		}
	};

	/**
	 * Setting arcV to GONE is what onClickItem and close() read as the closed state.
	 */
	private void hides() {
		findViewById(R.id.paizhaoTV).setVisibility(View.GONE);
		findViewById(R.id.guijiTV).setVisibility(View.GONE);
		findViewById(R.id.wenziTV).setVisibility(View.GONE);

		findViewById(R.id.paizhaoV).setVisibility(View.GONE);
		findViewById(R.id.guijiV).setVisibility(View.GONE);
		findViewById(R.id.wenziV).setVisibility(View.GONE);
		findViewById(R.id.arcV).setVisibility(View.GONE);

	}

	/**
	 * Setting arcV to VISIBLE is what marks the menu as open.
	 */
	private void shows() {
		findViewById(R.id.arcV).setVisibility(View.VISIBLE);
		findViewById(R.id.paizhaoV).setVisibility(View.VISIBLE);
		findViewById(R.id.guijiV).setVisibility(View.VISIBLE);
		findViewById(R.id.wenziV).setVisibility(View.VISIBLE);

		findViewById(R.id.paizhaoTV).setVisibility(View.VISIBLE);
		findViewById(R.id.guijiTV).setVisibility(View.VISIBLE);
		findViewById(R.id.wenziTV).setVisibility(View.VISIBLE);

	}
	
	/**
	 * Any view id outside the switch gets only the travel lookup.
	 */
	@SuppressLint("NewApi")
	public void onClickItem(View v) {
		Context context = getContext();
		CommonPreferenceDAO commonPreferenceDAO = new CommonPreferenceDAO(
				context);
		TravelEntity travelEntity = null;
		// First try the travel last edited, by its id. An empty id skips the query and leaves
		// travelEntity null.
		if(!TextUtils.isEmpty(commonPreferenceDAO.getLastEditTravelId())){
			travelEntity = new TravelDAO(context).getOne(null, "id = ?", new String[]{commonPreferenceDAO.getLastEditTravelId()});
		}
		// A stored travel owned by another user is treated as missing. The fallback puts "order by
		// cTime desc" inside the selection, so the user's travels are sorted newest first.
		if(travelEntity == null || !travelEntity.getUserId().equals(commonPreferenceDAO.getLoginUserId())){
			travelEntity = new TravelDAO(context).getOne(null, "userId = ? order by cTime desc", new String[]{commonPreferenceDAO.getLoginUserId()});
			// With no travel at all, creating one wins, and the clicked action is dropped, even
			// opening or closing the menu.
			if(travelEntity == null){
				//没有创建过旅程
				Intent intent = new Intent(context,CreateTravelActivity.class);
				context.startActivity(intent);
				return;
			}
			// Stores the fallback so that later clicks find it by id in the first step.
			commonPreferenceDAO.setLastEditTravelId(travelEntity.getId());
		}

		switch (v.getId()) {
		case R.id.plusV:
			// Further taps on the plus button are ignored until ani0 ends, where each animation
			// listener makes it clickable again.
			v.setClickable(false);
			// arcV visible means open, so this toggles: open becomes closed and closed becomes
			// open.
			if (findViewById(R.id.arcV).getVisibility() == View.VISIBLE) {
				onInAnimaiton();
			} else {
				onOutAnimaiton();

			}
			break;
		case R.id.paizhaoV:
			Intent galaryIntent = new Intent(this.getContext(),AddPhotoListActivity.class);
			this.getContext().startActivity(galaryIntent);
			break;
		case R.id.guijiV:
			Intent intent = new Intent(this.getContext(),CameraActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.wenziV:
			Intent textIntent = new Intent(this.getContext(),AddTextActivity.class);
			// Both extras are read from static fields of MineTravelDetailSimpleActivity at click
			// time, so they carry whatever was last stored there.
			textIntent.putExtra("position", MineTravelDetailSimpleActivity.Rowposition);
			textIntent.putExtra("isMineEdit", MineTravelDetailSimpleActivity.isMineEdit);
			getContext().startActivity(textIntent);
			break;
		case R.id.plusShadow:
			// A tap on the shadow, which is visible only while open, closes the menu.
			onInAnimaiton();
			break;
		default:
			break;
		}
	}

	private void onOutAnimaiton() {
		View plusV = findViewById(R.id.plusV);
		// Rotates the plus icon 45 degrees about its centre. fillAfter keeps it at 45, where the
		// closing rotation starts.
		RotateAnimation ani0 = new RotateAnimation(0, 45,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ani0.setFillAfter(true);
		ani0.setDuration(ANI_DURATION);
		View paizhaoV = findViewById(R.id.paizhaoV);
		TranslateAnimation ani1 = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.1f,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		ani1.setFillAfter(true);
		ani1.setDuration(ANI_DURATION);

		View guijiV = findViewById(R.id.guijiV);
		TranslateAnimation ani2 = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.2f,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.1f,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		ani2.setFillAfter(true);
		ani2.setDuration(ANI_DURATION);

		View wenziV = findViewById(R.id.wenziV);
		TranslateAnimation ani3 = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, -0.2f,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.1f,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		ani3.setFillAfter(true);
		ani3.setDuration(ANI_DURATION);

		// Fades the arc from fully transparent to opaque.
		AlphaAnimation ani4 = new AlphaAnimation(0, 1);
		ani4.setFillAfter(true);
		ani4.setDuration(ANI_DURATION);

		final View arcV = findViewById(R.id.arcV);

		final View paizhaoTV = findViewById(R.id.paizhaoTV);
		final View guijiTV = findViewById(R.id.guijiTV);
		final View wenziTV = findViewById(R.id.wenziTV);

		// shows() runs at the start so the icons are visible while they move out, since GONE views
		// are not drawn. It runs again at the end, along with re-enabling the plus button.
		ani0.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				shows();

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				shows();
				findViewById(R.id.plusV).setClickable(true);
			}
		});

		// Each loaded animation is shared by an icon and its label, so both follow the same path
		// at the same time.
		Animation ani_middle = AnimationUtils.loadAnimation(getContext(),
				R.anim.plus_middle_out);
		Animation ani_left = AnimationUtils.loadAnimation(getContext(),
				R.anim.plus_left_out);
		Animation ani_right = AnimationUtils.loadAnimation(getContext(),
				R.anim.plus_right_out);
		plusV.startAnimation(ani0);
		paizhaoV.startAnimation(ani_middle);
		guijiV.startAnimation(ani_left);
		wenziV.startAnimation(ani_right);

		arcV.startAnimation(ani4);
		paizhaoTV.startAnimation(ani_middle);
		guijiTV.startAnimation(ani_left);
		wenziTV.startAnimation(ani_right);

		// Shows the shadow, whose tap routes to plusShadow and closes the menu.
		findViewById(R.id.plusShadow).setVisibility(View.VISIBLE);
	}

	private void onInAnimaiton() {
		View plusV = findViewById(R.id.plusV);
		// Mirror of the opening rotation, from 45 back to 0.
		RotateAnimation ani0 = new RotateAnimation(45, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ani0.setFillAfter(true);
		ani0.setDuration(ANI_DURATION);
		View paizhaoV = findViewById(R.id.paizhaoV);
		TranslateAnimation ani1 = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.1f);
		ani1.setFillAfter(true);
		ani1.setDuration(ANI_DURATION);

		View guijiV = findViewById(R.id.guijiV);
		TranslateAnimation ani2 = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.2f,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.1f);
		ani2.setFillAfter(true);
		ani2.setDuration(ANI_DURATION);

		View wenziV = findViewById(R.id.wenziV);
		TranslateAnimation ani3 = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, -0.2f,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.1f);
		ani3.setFillAfter(true);
		ani3.setDuration(ANI_DURATION);

		// Fades the arc from opaque to transparent.
		AlphaAnimation ani4 = new AlphaAnimation(1, 0);
		ani4.setFillAfter(true);
		ani4.setDuration(ANI_DURATION);
		final View arcV = findViewById(R.id.arcV);

		final View paizhaoTV = findViewById(R.id.paizhaoTV);
		final View guijiTV = findViewById(R.id.guijiTV);
		final View wenziTV = findViewById(R.id.wenziTV);

		ani0.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Repeats hides() once the rotation ends and makes the three labels unclickable.
			@Override
			public void onAnimationEnd(Animation animation) {
				hides();
				findViewById(R.id.plusV).setClickable(true);
				paizhaoTV.setClickable(false);
				guijiTV.setClickable(false);
				wenziTV.setClickable(false);
			}
		});
		Animation ani_middle = AnimationUtils.loadAnimation(getContext(),
				R.anim.plus_middle_in);
		Animation ani_left = AnimationUtils.loadAnimation(getContext(),
				R.anim.plus_left_in);
		Animation ani_right = AnimationUtils.loadAnimation(getContext(),
				R.anim.plus_right_in);
		plusV.startAnimation(ani0);
		paizhaoV.startAnimation(ani_middle);
		guijiV.startAnimation(ani_left);
		wenziV.startAnimation(ani_right);

		arcV.startAnimation(ani4);
		paizhaoTV.startAnimation(ani_middle);
		guijiTV.startAnimation(ani_left);
		wenziTV.startAnimation(ani_right);
		// The closed state is set at once, so close() and the toggle check see the menu as closed
		// before ani0 ends.
		hides();
		// Hiding the shadow removes the tap-to-close area.
		findViewById(R.id.plusShadow).setVisibility(View.GONE);
	}

	/**
	 * Acts only when open; when arcV is already hidden, repeated calls do nothing and replay no
	 * animation.
	 */
	public void close() {
		if (findViewById(R.id.arcV).getVisibility() == View.VISIBLE) {
			onInAnimaiton();
		}
	}

}
