/*
 * Full-width popup whose content is a VoiceView. The view is given a listener that calls dismiss,
 * which is how the panel closes this popup.
 */
package com.melmezo.travel.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup holding the voice recording panel (VoiceView); its cancel, confirm and back all close it.
 */
public class MsgVoicePopupWindow extends PopupWindow {

	public interface MsgVoicePopupWindowListener {
		public void onDismiss();
	}

	public MsgVoicePopupWindow(Context context) {
		super(context);
		VoiceView voiceView = new VoiceView(context, new MsgVoicePopupWindowListener() {
			@Override
			public void onDismiss() {
				dismiss();
			}
		});
		setContentView(voiceView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the popup takes key events and the back key closes it.
		setFocusable(true);
		// Translucent dark background; PopupWindow also needs a background drawable to close on
		// outside touches.
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
