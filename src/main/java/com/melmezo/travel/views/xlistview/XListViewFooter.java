/*
 * The footer holds one content view inflated from xlistview_footer, whose layout params carry both
 * the pull, as a bottom margin, and hiding, as a height. setState chooses between the progress bar
 * and the hint and picks the hint text. XListView reads getState to block loads while the footer
 * is in STATE_NOMORE.
 */
package com.melmezo.travel.views.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmezo.travel.R;

/**
 * Load-more footer of XListView. Pulling up past the list end raises it by its bottom margin.
 */
public class XListViewFooter extends LinearLayout {
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;
	public final static int STATE_NOMORE = 3;

	private View mContentView;
	private View mProgressBar;
	private TextView mHintView;
	/**
	 * Read back through getState. setMessage changes the text without touching it, so a later
	 * setState call overwrites the message.
	 */
	private int mState = STATE_NORMAL;

	public XListViewFooter(Context context) {
		super(context);
		initView(context);
	}

	public XListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Inflated with no parent, so the layout's root params are not used; the view is added
		// here as full width and wrapping its height.
		LinearLayout moreView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		addView(moreView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mContentView = moreView.findViewById(R.id.xlistview_footer_content);
		mProgressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
	}

	public void setState(int state) {
		mState = state;
		// Only STATE_LOADING shows the progress bar; every other state shows the hint.
		mProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		mHintView.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		if (state == STATE_READY) {
			mHintView.setText(R.string.xlistview_footer_hint_ready);
		} else if (state == STATE_NOMORE) {
			mHintView.setText(R.string.xlistview_footer_hint_nomore);
		} else {
			mHintView.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	public int getState() {
		return mState;
	}

	/** Shows a text in place of the hint, e.g. when the list is empty. The state is kept. */
	public void setMessage(String message) {
		mProgressBar.setVisibility(View.INVISIBLE);
		mHintView.setVisibility(View.VISIBLE);
		mHintView.setText(message);
	}

	public void setBottomMargin(int height) {
		// Negative values are ignored rather than clamped, so the previous margin stays.
		if (height < 0) {
			return;
		}
		LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
		lp.bottomMargin = height;
		mContentView.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		return ((LayoutParams) mContentView.getLayoutParams()).bottomMargin;
	}

	public void hide() {
		LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
		// A zero height collapses the content, but the footer row stays in the list.
		lp.height = 0;
		mContentView.setLayoutParams(lp);
	}

	public void show() {
		LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		mContentView.setLayoutParams(lp);
	}
}
