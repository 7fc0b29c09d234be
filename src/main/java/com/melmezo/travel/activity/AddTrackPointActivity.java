/*
 * Collects a footprint's place name, day, whole-number rating and story, plus the device's last
 * known coordinates, and returns them as string extras on submit. The day text starts as today and
 * is edited through a date picker seeded from the current text. Coordinates are read once at
 * creation and stay "0" when none are available.
 */
package com.melmezo.travel.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.utils.StringUtils;

import java.util.Calendar;

/**
 * Asks for a new footprint: place, day, rating and story, at the device's last known location.
 * Gives them back to TrackZoneHomeAcitivity, which uploads it.
 */
public class AddTrackPointActivity extends BaseActivity {
	private EditText nameEdit;
	private EditText snippetEdit;
	private TextView timeText;
	private RatingBar rateBar;
	/**
	 * Both stay "0" when no provider has a cached fix or location access is refused.
	 */
	private String lat = "0";
	private String lng = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_track_node);
		nameEdit = (EditText) findViewById(R.id.add_track_name);
		snippetEdit = (EditText) findViewById(R.id.track_snippet);
		timeText = (TextView) findViewById(R.id.add_track_of_time);
		rateBar = (RatingBar) findViewById(R.id.track_rate_bar);
		timeText.setText(StringUtils.convertSecondsToYYMMDDString(System.currentTimeMillis()));
		timeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// Seeds the picker from the shown day, converted to seconds and then multiplied by
				// 1000 to get milliseconds.
				c.setTimeInMillis(StringUtils.convertYYMMDDtoSeconds(timeText.getText().toString()) * 1000);
				new DatePickerDialog(AddTrackPointActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// DatePicker months count from 0, so month 0 becomes "01". Year, month and
						// day are zero-padded to 4, 2 and 2 digits.
						timeText.setText(String.format("%04d-%02d-%02d", year, month + 1, day));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.submitImageViewButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("address", nameEdit.getText().toString().trim());
				data.putExtra("time", timeText.getText().toString());
				// The cast truncates, so a rating of 3.5 is sent as "3".
				data.putExtra("rate", (int) rateBar.getRating() + "");
				data.putExtra("snipet", snippetEdit.getText().toString().trim());
				data.putExtra("lat", lat);
				data.putExtra("lng", lng);
				data.putExtra("id", "");			// 服务器添加后才有id
				setResult(RESULT_OK, data);
				finish();
			}
		});
		readLocation();
	}

	private void readLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// Only enabled providers are asked, and the first one with a cached location wins; no
			// new fix is requested.
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null) {
					lat = location.getLatitude() + "";
					lng = location.getLongitude() + "";
					return;
				}
			}
		} catch (SecurityException e) {
		}
	}
}
