/*
 * Edits the title of the travel record whose id is stored as the last edited one. The constructor
 * inflates the layout into a second dialog built from builder, and show and dismiss act on this
 * dialog and that inner one together. A tap on ok trims the text and rejects an empty title with a
 * toast. Otherwise, on a worker from HttpTaskManager, it loads the record, sends the new title
 * with the record's cover and status to the server, writes it to the local table and dismisses.
 * The ok button stays unclickable while that runs.
 */
package com.melmezo.travel.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.net.HttpTaskManager;

import java.util.Timer;
import java.util.TimerTask;

public class TravelTitleDialog extends AlertDialog {
	
	private EditText contentEditText;
	private TravelDAO travelDAO;
	private CommonPreferenceDAO preferenceDAO;
	
	/**
	 * Holds the inflated layout. This outer dialog is given no view of its own, so the two must be
	 * shown and dismissed together.
	 */
	private Dialog dialog;
	private AlertDialog.Builder builder;

	public TravelTitleDialog(final Activity activity) {
		super(activity);
		this.setOwnerActivity(activity);
		preferenceDAO = new CommonPreferenceDAO(activity);
		travelDAO = new TravelDAO(activity);
		builder = new AlertDialog.Builder(activity);
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.set_travel_title, null);
		view.findViewById(R.id.contentTitleEditText).requestFocus();
		builder.setView(view);
		dialog = builder.create();
		
		dialog.setCancelable(true);
		
		contentEditText = (EditText) view.findViewById(R.id.contentTitleEditText);
		
	
		// Asks for the soft keyboard once, 500 ms later, from a Timer thread rather than during
		// construction.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = 
				        (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(contentEditText, 0);
			}
		}, 500);
		
		// Moves the cursor to the end of whatever text the layout starts with.
		CharSequence text = contentEditText.getText();
	    if (text instanceof Spannable) {
	      Spannable spanText = (Spannable)text;
	      Selection.setSelection(spanText, text.length());
	    } 
	
		
		 // Any key event that reaches the outer dialog dismisses both dialogs; returning false
		 // leaves the event unconsumed.
		 setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				TravelTitleDialog.this.dismiss();
				return false;
			}
		});
		
		view.findViewById(R.id.cancelTitleImageButton).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP)
					TravelTitleDialog.this.dismiss();
				return false;
			}
		});
		view.findViewById(R.id.okTitleImageButton).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					// Blocks repeat taps while a save is pending; the empty-title branch and the
					// finally block make the button clickable again.
					view.findViewById(R.id.okTitleImageButton).setClickable(false);
					final String content = contentEditText.getText().toString().trim();
					if(TextUtils.isEmpty(content)){
						Toast.makeText(activity, "木有纪念册名称:)", Toast.LENGTH_SHORT).show();
						view.findViewById(R.id.okTitleImageButton).setClickable(true);
					}
					else 
						HttpTaskManager.getInstance().submit(new Runnable() {
							@Override
							public void run() {
								try {
									// Looks the record up by the stored id and keeps the first
									// match. The server call comes before the local update, so a
									// ServiceException skips both the update and the dismiss and
									// leaves the local title unchanged.
									TravelEntity entity = travelDAO.query(null, "id = ?", 
											new String[] { preferenceDAO.getLastEditTravelId() }, null).get(0);
									entity.setTitle(content);
									new TravelService().invokeEditTravel(preferenceDAO.getSessionId(), entity.getId(), 
											content, entity.getCover(), entity.getStatus());
									travelDAO.update(entity, "id = ?", new String[] { entity.getId() });
									TravelTitleDialog.this.dismiss();
								} catch (ServiceException e) {
									// The catch runs on the worker, so the toast is posted to the
									// UI thread.
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(activity, "尴尬！更新失败", Toast.LENGTH_SHORT).show();
										}
									});
								}finally{
									view.findViewById(R.id.okTitleImageButton).setClickable(true);
								}
							}
						});
				}
				return false;
			}
		});
		
		
	}
	
	@Override
	public void show() {
		super.show();
		dialog.show();
	}

	/**
	 * Dismisses this dialog and the inner builder dialog together.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		dialog.dismiss();
	}

}
