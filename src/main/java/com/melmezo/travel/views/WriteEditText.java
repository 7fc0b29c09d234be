package com.melmezo.travel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.melmezo.travel.R;

/**
 * Text field drawn like lined writing paper: a rule under every line, also below the text down to
 * the bottom of the field.
 */
public class WriteEditText extends EditText {
	private Paint linePaint;

	public WriteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(context.getResources().getColor(R.color.line_split0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int lineHeight = getLineHeight();
		if (lineHeight > 0) {
			int left = getPaddingLeft();
			int right = getWidth() - getPaddingRight();
			int lines = Math.max(getLineCount(), (getHeight() - getPaddingTop()) / lineHeight);
			int baseline = getPaddingTop() + lineHeight;
			for (int i = 0; i < lines; i++) {
				canvas.drawLine(left, baseline + i * lineHeight - 1, right, baseline + i * lineHeight - 1, linePaint);
			}
		}
		super.onDraw(canvas);
	}
}
