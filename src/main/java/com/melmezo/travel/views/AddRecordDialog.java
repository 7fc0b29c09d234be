/*
 * Shows a dialog whose content is a ListView built in onCreate from four fixed strings. An inner
 * adapter draws the first string as a black heading row and the others as option rows. The
 * constructor adds a key listener that consumes the back and search keys.
 */
package com.melmezo.travel.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melmezo.travel.R;

import java.util.ArrayList;

public class AddRecordDialog extends AlertDialog {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: getView styles index 0 as the heading and indices 1 to 3 as option rows.
		ArrayList<String>  list = new ArrayList<String>();
		list.add("请给您的旅行添加记录");
		list.add("现在拍照");
		list.add("从图库添加照片");
		list.add("取消");
		
		ListView listView = new ListView(getContext());
		AddRecordAdapter adapter = new AddRecordAdapter(getContext(), list);
		listView.setAdapter(adapter);

		// Full width, with height wrapping the rows; the list is added alongside the content that
		// super.onCreate set up.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addContentView(listView, lp);
	}
	public AddRecordDialog(Activity activity) {
		super(activity);
		setOwnerActivity(activity);
		OnKeyListener keydownListener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the event, so back and search never cancel the dialog;
				// any other key returns false and is handled normally.
				return keyCode == KeyEvent.KEYCODE_SEARCH
						|| keyCode == KeyEvent.KEYCODE_BACK;
			}
		};
		this.setOnKeyListener(keydownListener);
	}
	private class AddRecordAdapter extends BaseAdapter{
		private ArrayList<String> titleList;
		private Context context;
		public AddRecordAdapter(Context context,ArrayList<String> titleList){
			this.titleList = titleList;
			this.context = context;
		}
		@Override
		public int getCount() {
			return titleList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the index itself, boxed, rather than the string at that index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call and convertView is never reused. Height 70 is
			// in pixels and text size in scaled pixels.
			if(position == 0){
				TextView tv = new TextView(context);
				tv.setHeight(70);
				tv.setBackgroundColor(Color.BLACK);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(28);
				tv.setGravity(Gravity.CENTER);
				tv.setText(titleList.get(position));
				return tv;
			}else{
				TextView tv = new TextView(context);
				tv.setHeight(70);
				tv.setBackgroundResource(R.drawable.add_record_item_selector);
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(24);
				tv.setGravity(Gravity.CENTER);
				tv.setText(titleList.get(position));
				return tv;
			}
		}
	}
}
