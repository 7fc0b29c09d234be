/*
 * Supplies a fixed five-row navigation list. Labels come from a switch on position, the row at the
 * selected index is highlighted, and row 0 shows a notice-count badge. The count is read from
 * preferences on every getView call, so the badge shows the stored value whenever rows are
 * redrawn.
 */
package com.melmezo.travel.common.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;

public class NavagitionAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Row 3 is selected until setSelectedIndex is called.
	 */
	private int index = 3;

	/**
	 * The value is not range-checked; anything outside 0–4 leaves no row highlighted. The method
	 * does not refresh the list by itself.
	 */
	public void setSelectedIndex(int selectedIndex) {
		index = selectedIndex;
	}

	@SuppressWarnings("unused")
	private NavagitionAdapter() {
	}

	public NavagitionAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return 5;
	}

	@Override
	public Object getItem(int index) {
		return index;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View viewtemp, ViewGroup parent) {
		View view = LayoutInflater.from(activity).inflate(R.layout.navigation_list_item, null);
		String text = null;
		switch (index) {
		case 0:
			text = "通知";
			break;
		case 1:
			text = "找好友";
			break;
		case 2:
			text = "设置";
			break;
		case 3:
			text = "我";
			break;
		case 4:
			text = "首页";
			break;
		// getCount limits positions to 0–4, so this branch is never reached.
		default:
			break;
		}

		// Only the selected row gets a background. The others keep the layout default, since every
		// row is freshly inflated.
		if (index == this.index)
			view.setBackgroundResource(R.drawable.navigation_list_item_bg_selected);
		TextView textView = (TextView) view.findViewById(R.id.navagitionListItemTextView);
		textView.setText(text);
		TextView leftNoticeText = (TextView) view.findViewById(R.id.leftNoticeText);
		int num = new CommonPreferenceDAO(this.activity).getNoticeNum();
		// The badge appears only on row 0 and only when the count is positive; a count of 3 shows
		// "3".
		if (index == 0 && num > 0) {
			leftNoticeText.setText(num + "");
			leftNoticeText.setVisibility(View.VISIBLE);
		} else {
			leftNoticeText.setVisibility(View.INVISIBLE);
		}

		return view;
	}
}
