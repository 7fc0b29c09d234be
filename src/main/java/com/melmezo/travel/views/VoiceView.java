/*
 * Builds a recording panel entirely in code: a centred image, a prompt at the top, a re-record
 * button at the top right, and cancel and confirm buttons at the bottom left and right. Cancel,
 * confirm and a back key released on this view each call the listener's onDismiss, but only when a
 * listener is set. Every constructor builds its children through initView, so the two
 * layout-inflation constructors give the same panel as the listener one.
 */
package com.melmezo.travel.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmezo.travel.R;

public class VoiceView extends RelativeLayout {
	private MsgVoicePopupWindow.MsgVoicePopupWindowListener listener;

	private Context context;

	/**
	 * Only the listener constructor sets listener. Without one, cancel, confirm and back notify
	 * nobody.
	 */
	public VoiceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	public VoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public VoiceView(Context context,
			MsgVoicePopupWindow.MsgVoicePopupWindowListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		initView();
	}

	private void initView() {
		ImageView immageView = new ImageView(context);
		immageView.setId(1);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The image stays centred, while the text and buttons are pinned to the edges around it.
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		immageView.setLayoutParams(layoutParams);
		immageView.setBackgroundResource(R.drawable.add_voice);
		addView(immageView);

		TextView textView = new TextView(context);
		LayoutParams layoutParams2 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Margins here are raw pixels, not scaled for screen density.
		layoutParams2.topMargin = 15;
		textView.setLayoutParams(layoutParams2);
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setText(context.getText(R.string.msg_press_record));
		addView(textView);

		Button reRecordBtn = new Button(context);
		LayoutParams layoutParams3 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams3.topMargin = 10;
		layoutParams3.rightMargin = 10;
		reRecordBtn.setText(context.getText(R.string.msg_re_record));
		reRecordBtn.setBackgroundResource(R.drawable.pop_btn_bg);
		reRecordBtn.setLayoutParams(layoutParams3);
		addView(reRecordBtn);

		Button cancelBtn = new Button(context);
		LayoutParams layoutParams4 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Cancel and confirm mirror each other: each sits 80 px in from its own side and 15 px up
		// from the bottom.
		layoutParams4.leftMargin = 80;
		layoutParams4.bottomMargin = 15;
		cancelBtn.setText(context.getText(R.string.msg_record_cancel));
		cancelBtn.setBackgroundResource(R.drawable.pop_btn_bg);
		cancelBtn.setLayoutParams(layoutParams4);
		addView(cancelBtn);

		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (listener != null)
					listener.onDismiss();
			}
		});

		Button sureBtn = new Button(context);
		LayoutParams layoutParams5 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams5.rightMargin = 80;
		layoutParams5.bottomMargin = 15;
		sureBtn.setText(context.getText(R.string.msg_record_sure));
		sureBtn.setBackgroundResource(R.drawable.pop_btn_bg);
		sureBtn.setLayoutParams(layoutParams5);
		addView(sureBtn);

		// Confirm reports the same onDismiss as cancel, so a listener cannot tell the two apart
		// through this callback.
		sureBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onDismiss();
			}
		});

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (listener != null)
				listener.onDismiss();
		}
		// After notifying, back is still passed to the superclass, so default key handling runs as
		// well.
		return super.onKeyUp(keyCode, event);
	}
}
