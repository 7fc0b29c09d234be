/*
 * Builds a dialog from dlg_multi_select and pins its window to the bottom of the screen. The
 * constructor wires the title, the button column and the cancel button. setTitle reveals the
 * title, and each addBtn call appends one styled, full-width button to the column.
 */
package com.melmezo.travel.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmezo.travel.R;

/**
 * Choice dialog at the bottom of the screen: a title, one button per addBtn call in call order,
 * and a cancel button that closes it.
 */
public class MultiSelectDialog extends Dialog {
	private TextView titleView;
	private LinearLayout btnsLayout;

	public MultiSelectDialog(Context context) {
		super(context, R.style.selectorDialog);
		setContentView(R.layout.dlg_multi_select);
		// The gravity is set on the window, not in the layout, and that is what keeps the dialog
		// against the bottom edge.
		getWindow().setGravity(Gravity.BOTTOM);
		titleView = (TextView) findViewById(R.id.multi_title);
		btnsLayout = (LinearLayout) findViewById(R.id.multi_btns);
		findViewById(R.id.multi_cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setTitle(String title) {
		titleView.setText(title);
		// The title is made visible only here, so an untitled dialog keeps whatever visibility the
		// layout gives the title view.
		titleView.setVisibility(View.VISIBLE);
	}

	public void addBtn(String text, View.OnClickListener listener) {
		Button button = new Button(getContext());
		button.setBackgroundResource(R.drawable.btn_style_alert_dialog);
		button.setTextColor(getContext().getResources().getColor(R.color.blacktext));
		button.setText(text);
		// The caller's listener is attached as it is and nothing here dismisses the dialog, so a
		// listener that should close it must call dismiss itself.
		button.setOnClickListener(listener);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// This converts 10 dp to pixels: at density 2.0 the gap above each button is 20 px, and at
		// 1.5 it is 15 px, because the cast truncates.
		lp.topMargin = (int) (10 * getContext().getResources().getDisplayMetrics().density);
		btnsLayout.addView(button, lp);
	}
}
