package com.melmezo.travel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field of the share screen, laid out beside the shared picture.
 */
public class ImageEdittext extends EditText {

	public ImageEdittext(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
