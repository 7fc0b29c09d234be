/*
 * A single shared instance looks up drawables by the name inside each bracket code and lays
 * ImageSpans over the codes in a TextView's current text.
 */
package com.melmezo.travel.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows emotion codes in message text as pictures: a code "[name]" becomes the drawable of that
 * name, drawn at the text's line height. Codes without a drawable stay as text.
 */
public class FaceManager {
	private static final Pattern EMOTION_PATTERN = Pattern.compile("\\[([a-z0-9_]+)\\]");
	private static FaceManager instance;
	private Context context;

	private FaceManager(Context context) {
		// Holding the application context rather than the caller's keeps this long-lived singleton
		// from keeping an activity alive.
		this.context = context.getApplicationContext();
	}

	/**
	 * Synchronized, so two threads cannot each create an instance. Only the first caller's context
	 * is used; later ones are ignored.
	 */
	public static synchronized FaceManager getInstance(Context context) {
		if (instance == null) {
			instance = new FaceManager(context);
		}
		return instance;
	}

	public void setEmotionParten(TextView textView) {
		CharSequence text = textView.getText();
		if (text == null || text.length() == 0) {
			return;
		}
		SpannableString spannable = new SpannableString(text);
		int size = textView.getLineHeight();
		boolean found = false;
		Matcher matcher = EMOTION_PATTERN.matcher(text);
		while (matcher.find()) {
			// getIdentifier returns 0 when no drawable has that name, so the code is skipped and
			// stays as plain text.
			int resId = context.getResources().getIdentifier(matcher.group(1), "drawable", context.getPackageName());
			if (resId == 0) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			drawable.setBounds(0, 0, size, size);
			// The span covers the brackets too. In "Nice [smile]" it spans 5 to 12, so the whole
			// code is drawn as one square picture the size of a line.
			spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			found = true;
		}
		// Without a match the text view is left untouched, so its text is not needlessly reset.
		if (found) {
			textView.setText(spannable);
		}
	}
}
