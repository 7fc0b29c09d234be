package com.melmezo.travel.utils;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Limits an EditText to maxLength characters, shows clearView (a "clear" button) only while there
 * is text and empties the field when it is tapped. countView, if given, shows the characters left.
 */
public class EditTextWatcher {

	public static void setWatcher(final EditText editText, final int maxLength, final View clearView,
			final TextView countView) {
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				update(s.length(), maxLength, clearView, countView);
			}
		});
		if (clearView != null) {
			clearView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editText.setText("");
					editText.requestFocus();
				}
			});
		}
		update(editText.length(), maxLength, clearView, countView);
	}

	private static void update(int length, int maxLength, View clearView, TextView countView) {
		if (clearView != null) {
			clearView.setVisibility(length > 0 ? View.VISIBLE : View.INVISIBLE);
		}
		if (countView != null) {
			countView.setText(String.valueOf(maxLength - length));
		}
	}
}
