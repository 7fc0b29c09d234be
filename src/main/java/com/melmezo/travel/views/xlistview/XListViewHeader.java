package com.melmezo.travel.views.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmezo.travel.R;

/**
 * Pull-to-refresh header of XListView. Its visible height follows the finger; the content keeps
 * its own height from xlistview_header and is shown from the bottom up.
 */
public class XListViewHeader extends LinearLayout {
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_REFRESHING = 2;

	private LinearLayout mContainer;
	private View mContent;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private TextView mTimeTextView;
	private int mState = STATE_NORMAL;

	public XListViewHeader(Context context) {
		super(context);
		initView(context);
	}

	public XListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// The container starts with height 0, so the header takes no room until it is pulled.
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		setGravity(Gravity.BOTTOM);

		mContent = mContainer.findViewById(R.id.xlistview_header_content);
		mArrowImageView = (ImageView) findViewById(R.id.xlistview_header_arrow);
		mProgressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
		mHintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		mTimeTextView = (TextView) findViewById(R.id.xlistview_header_time);
	}

	public void setState(int state) {
		if (state == mState) {
			return;
		}
		if (state == STATE_REFRESHING) {
			mArrowImageView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
		} else {
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			// The arrow points down while pulling and up once a release would refresh.
			mArrowImageView.setRotation(state == STATE_READY ? 180 : 0);
			mHintTextView.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
		mState = state;
	}

	public int getState() {
		return mState;
	}

	public void setVisibleHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisibleHeight() {
		return mContainer.getLayoutParams().height;
	}

	/** The height the refresh needs: the content's own height from xlistview_header. */
	public int getContentHeight() {
		return mContent.getLayoutParams().height;
	}

	public void setContentVisibility(int visibility) {
		mContent.setVisibility(visibility);
	}

	public void setRefreshTime(String time) {
		mTimeTextView.setText(time);
	}
}
