/*
 * Shows one photo record for editing: its caption text, the record's date, an optional voice note
 * and the photo thumbnail, with controls to save, delete, change the date or record a voice note.
 * onCreate resolves the record from the intent's id and then hands it to initView, which fills the
 * views and wires every listener around the single recordEntity held by the activity. The date
 * picker built in onCreateDialog writes a changed day straight to the database. Caption edits and
 * a new voice note stay on recordEntity until the save button's background task writes them.
 */
package com.melmezo.travel.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.common.voice.VoiceDialog;
import com.melmezo.travel.common.voice.VoicePlayer;
import com.melmezo.travel.common.voice.VoicePlayer.VoicePlayCallback;
import com.melmezo.travel.common.voice.VoiceRecorderListener;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.utils.ToastUtil;
import com.melmezo.travel.views.VoiceButton;
import com.melmezo.travel.views.WriteEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoEditActivity extends BaseActivity {
	
	/**
	 * Declared as the project's WriteEditText because the caption field in the layout is that
	 * widget type.
	 */
	private WriteEditText contentEditText;
	private ImageButton rightImageButton;
	private RecordDAO recordDAO;
	private TravelService service;
	private String recordId;
	/**
	 * The one record this screen edits. Every listener reads or changes this instance, so a voice
	 * note recorded here is saved by the later caption update.
	 */
	private RecordEntity recordEntity;
	private CommonPreferenceDAO preferenceDAO;
	private VoiceButton voiceButton;
	private ImageButton addVoiceButton;
	private TextView dateTextView;
	private TextView hourTextView;
	private Calendar calendar = null;
	private ImageLoadView photoEditImageLoadView;
	/**
	 * These three fields only seed the date picker. They come from the record's day string, or
	 * from today's date if that string cannot be parsed.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * Milliseconds between the start of the record's day and its timestamp. It is kept so that
	 * choosing a new day moves the record to the same time of day.
	 */
	private long timeOfDayMillis;
	private String date;
	private String time;
	private static final int DATE_DIALOG = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_edit);
		
		recordId = getIntent().getStringExtra("recordId");
		recordDAO = new RecordDAO(this);
		preferenceDAO = new CommonPreferenceDAO(this);
		service = new TravelService();
		
		// The intent value is tried first as the server id and then as the local id. When the
		// local id matches, recordId is replaced with the entity's real id.
		recordEntity = recordDAO.getOne(null, "id = ?", new String[] { recordId });
        if(recordEntity == null){
        	recordEntity = recordDAO.getOne(null, "localId = ?", new String[] { recordId });
			if(recordEntity == null){
				// Neither lookup found a record, so the screen closes before initView, which would
				// otherwise read a null entity.
				finish();
				return;
			}
			recordId = recordEntity.getId();
        }
		initView();
		// The keyboard is asked for after a 500 ms delay, once the activity's views have had time
		// to be laid out.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager methodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				methodManager.showSoftInput(contentEditText, 0);
			}
		}, 500);
	}

	
	
	private void initView(){
		
		findViewById(R.id.rootView).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// A tap on the background toggles the keyboard, so the same tap can both open and
				// close it.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				
			}
		});
		contentEditText = (WriteEditText) findViewById(R.id.contentEditText);
		contentEditText.setText(recordEntity.getInfo());
		CharSequence text = contentEditText.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable)text;
            // Moves the cursor to the end of the loaded caption, so typing continues the existing
            // text.
            Selection.setSelection(spanText, text.length());
        }
		rightImageButton = (ImageButton) findViewById(R.id.photoRightImageButton);
		
		
		voiceButton = (VoiceButton) findViewById(R.id.photoEditVoiceBtn);
		addVoiceButton = (ImageButton) findViewById(R.id.photoEditAddVoiceBtn);
		calendar = Calendar.getInstance();
		dateTextView = (TextView) findViewById(R.id.dateTextView);
		hourTextView = (TextView) findViewById(R.id.hourTextView);
		
		 date = recordEntity.getDay();
		String timeString =  StringUtils.convertSecondsToMMDDHHMMString(Long.parseLong(recordEntity.getTime()) * 1000);
		long newTime = StringUtils.convertYYMMDDtoSeconds(recordEntity.getDay());
		// The stored time is in seconds and is scaled to milliseconds, and the day's start is
		// subtracted from it. For example, a time of 90000 seconds on a day that converts to 86400
		// gives 3600000 ms.
		timeOfDayMillis = Long.parseLong(recordEntity.getTime())*1000 - newTime*1000;
		try{
			 // Only the last six characters of the formatted timestamp are shown. Because this is
			 // inside the try, a string shorter than six characters throws into the fallback
			 // below.
			 time = timeString.subSequence(timeString.length() -6,timeString.length())+"";
		     // The day string is split by fixed positions: characters 0 to 3 give the year, 5 to 6
		     // the month and 8 onward the day. A month text of "03" becomes index 2.
		     String yearString = date.substring(0, 4); 
		     String monthString =date.substring(5,7);
		     String dayString = date.substring(8,date.length());
		     year = (Integer.parseInt(yearString));
		     month = Integer.parseInt(monthString)-1;// Calendar的月份是0--11，所以减1
		     day = Integer.parseInt(dayString);
		}catch (Exception e) {
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
		}
		dateTextView.setText(date);
		hourTextView.setText(time);
		dateTextView.setInputType(InputType.TYPE_NULL); 
		hourTextView.setInputType(InputType.TYPE_NULL);
		findViewById(R.id.dateEdit).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(findViewById(R.id.dateEdit).getWindowToken(),0);
				// showDialog caches the dialog per id, so year, month and day are read only the
				// first time it is created.
				showDialog(DATE_DIALOG);		
			}
			
		});
		// Only one of the two voice buttons is ever visible: the play button when the record has a
		// voice path, the add button when it has none.
		if (TextUtils.isEmpty(recordEntity.getVoice())) {
			// 显示添加回忆录按钮
			voiceButton.setVisibility(View.GONE);
			addVoiceButton.setVisibility(View.VISIBLE);
		} else {
			voiceButton.setVisibility(View.VISIBLE);
			addVoiceButton.setVisibility(View.GONE);
		}
		voiceButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!TextUtils.isEmpty(recordEntity.getVoice())) {
					// The callbacks swap the play and pause icons and drive the button's
					// animation, using the duration passed to the start callback.
					VoicePlayer.getInstance().play(recordEntity.getVoice(),
							new VoicePlayCallback() {

								@Override
								public void onVoiceStopCallback() {
									voiceButton
											.setImageResource(R.drawable.voice_play);
									voiceButton.stopPlayAnimation();
								}

								@Override
								public void onVoiceStartCallback(long time) {
									voiceButton
											.setImageResource(R.drawable.voice_pause);
									voiceButton.startPlayAnimation(time);
								}
							});

				}
			}
		});
		addVoiceButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// 添加回忆录
				VoiceDialog voiceDialog = new VoiceDialog(PhotoEditActivity.this,
						new VoiceRecorderListener() {

							@Override
							public void onStart() {

							}

							@Override
							public void onFailure(ServiceException e) {

							}

							@Override
							public void onComplete(String voicePath,
									int timeCount) {
								// The new voice path and its duration are set only in memory. They
								// reach the database when the save button runs its update.
								recordEntity.setVoice(voicePath);
								recordEntity.setDuration(timeCount);
								voiceButton.setVisibility(View.VISIBLE);
								addVoiceButton.setVisibility(View.GONE);
							}

							@Override
							public void onCancel() {

							}
						});
				voiceDialog.show();
			}
		});
		findViewById(R.id.photoLeftImageButton).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		findViewById(R.id.photoDeleteImageButton).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PhotoEditActivity.this);
			    builder.setMessage("确定要删除该图片?")
			           .setCancelable(false)
			           .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
									httpManager.submit(new Runnable() {
										@Override
										public void run() {
											try {
												// The record is deleted and then updateTravel is
												// called on the travel it belonged to, both on the
												// httpManager executor and not on the UI thread.
												recordDAO.delete(recordEntity);
												recordDAO.updateTravel(recordEntity.getTravelId());
												Intent mIntent = new Intent(
														getApplicationContext(),
														MineTravelDetailSimpleActivity.class);
												startActivity(mIntent);
												finish();
												
											} catch (ServiceException e) {
												// On failure the toast is posted through mHandler so
												// it is shown on the UI thread.
												mHandler.post(new Runnable() {
													@Override
													public void run() {
														ToastUtil.show(getApplicationContext(),
																"尴尬！更新失败");
													}
												});
													}
										}
									});
			           }
			       })
			           .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                    dialog.cancel();
			               }
			           });
			    AlertDialog alert = builder.create();
			    alert.setTitle(R.string.dialog_point);
			    alert.show();
			}
		});
		
		rightImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final String content = contentEditText.getText().toString().trim();
				// The button is disabled until the background task's finally block runs, so
				// repeated taps cannot queue overlapping updates.
				rightImageButton.setClickable(false);
				httpManager.submit(new Runnable() {
					
					@Override
					public void run() {
						try {
							recordEntity.setInfo(content);
							// A record in state 1 keeps that state. Any other state is marked 2
							// when the caption is saved.
							if (recordEntity.getState() != 1) {
							recordEntity.setState(2);
							}
							recordDAO.update(recordEntity, "id = ?", new String[] { recordEntity.getId() });
							finish();
						} catch (ServiceException e) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									ToastUtil.show(getApplicationContext(), "尴尬！更新失败");
								}
							});
						} finally {
							rightImageButton.setClickable(true);
						}
					}
				});
			}
		});
		
		photoEditImageLoadView = (ImageLoadView) findViewById(R.id.photoEditImageLoadView);
		// Requests a 100 by 100 thumbnail URL built from the record's picture value. mHandler is
		// passed so the view can deliver the loaded image.
		photoEditImageLoadView.setImageUrl(ImageUtils.converImageUrl(100, 100, "f", recordEntity.getPic()), mHandler);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG:
			// Only DATE_DIALOG creates a dialog. Any other id returns null.
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@SuppressLint("SimpleDateFormat")
				public void onDateSet(DatePicker dp, int year, int month,
						int dayOfMonth) {
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, month);
					calendar
							.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					dateTextView.setText(df.format(calendar.getTime()));
					String timString = df.format(calendar.getTime());
				
					// The chosen day's start is converted to milliseconds and the stored time of
					// day is added back. For example, a day of 86400 seconds plus 3600000 ms gives
					// 90000000 ms, which is stored as "90000".
					long newtime = StringUtils.convertYYMMDDtoSeconds(timString)*1000+timeOfDayMillis;
					// The record is written only when the picked day differs from the stored one.
					// This write goes through updateRecord at once and does not wait for the save
					// button.
					if(!(recordEntity.getDay().equals(df.format(calendar.getTime())))){
						recordEntity.setTime(newtime/1000+"");
						recordEntity.setDay(df.format(calendar.getTime()));
						recordDAO.updateRecord(recordEntity);
					}
				}
			}, year,month,day);

			
			break;

		default:
			break;
		}
		return dialog;
	}
}
