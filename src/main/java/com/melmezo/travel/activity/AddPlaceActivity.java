/*
 * Lets the user choose one of the current travel's days and name a place, either by typing or by
 * tapping a suggestion, and returns both as the activity result. The day list comes from the
 * travel's day records. Suggestions come from the cached places or, when none are cached, from two
 * server calls whose merged results replace the list on the UI thread. Typing clears any tapped
 * suggestion through the text watcher and refilters, so a result carries a place id and
 * coordinates only when the final text came from a tap.
 */
package com.melmezo.travel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.PlaceDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.entity.PlaceEntity;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.utils.ToastUtil;

import java.util.ArrayList;

/**
 * Picks a place and one of the travel's days for RelatedPhotoActivity. The name is typed, or taken
 * from the suggestions of the cached places. Returns the String extras "day" (yyyy-MM-dd),
 * "placeId", "placeName", "lat" and "lng"; a typed name has placeId "0" and lat/lng "0".
 */
public class AddPlaceActivity extends BaseActivity {

	private EditText nameEditText;
	private TextView dayTextView;
	/**
	 * All known places, replaced as a whole when the server fetch completes; suggests is the
	 * filtered view that the list adapter reads.
	 */
	private ArrayList<PlaceEntity> places = new ArrayList<PlaceEntity>();
	private ArrayList<PlaceEntity> suggests = new ArrayList<PlaceEntity>();
	private BaseAdapter sugAdapter;
	private String[] days;
	private String day;
	/**
	 * The tapped suggestion, or null once the text is edited by hand; it decides whether the
	 * result carries a real id and real coordinates.
	 */
	private PlaceEntity chosen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_place);
		String travelId = new CommonPreferenceDAO(this).getLastEditTravelId();

		// The travel's days, in row order. A travel without any day offers today.
		ArrayList<RecordEntity> dayRecords = new RecordDAO(this).query(null,
				"travelId = ? and type = ? and state <> ? order by row asc", new String[] { travelId, "day", "3" }, null);
		// The array always has at least one slot. With three day records it has length 3, and the
		// loop overwrites today's value in slot 0 with the first record's day. With no records it
		// keeps length 1 and today stays.
		days = new String[dayRecords.size() == 0 ? 1 : dayRecords.size()];
		days[0] = StringUtils.convertSecondsToYYMMDDString(System.currentTimeMillis());
		for (int i = 0; i < dayRecords.size(); i++) {
			days[i] = dayRecords.get(i).getDay();
		}
		// The first entry is the default day until the dialog picks another index.
		day = days[0];
		dayTextView = (TextView) findViewById(R.id.dayTextView);
		dayTextView.setText(day);
		findViewById(R.id.dayLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(AddPlaceActivity.this).setItems(days, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						day = days[which];
						dayTextView.setText(day);
					}
				}).show();
			}
		});

		nameEditText = (EditText) findViewById(R.id.contentEditText);
		ListView sugListView = (ListView) findViewById(R.id.placeListView);
		sugAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return suggests.size();
			}

			@Override
			public Object getItem(int position) {
				return suggests.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// A row is inflated only when no view is recycled; a reused row just gets its
					// title replaced.
					convertView = LayoutInflater.from(AddPlaceActivity.this).inflate(R.layout.sug_item, null);
				}
				((TextView) convertView.findViewById(R.id.tv_placename)).setText(suggests.get(position).getTitle());
				return convertView;
			}
		};
		sugListView.setAdapter(sugAdapter);
		sugListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				PlaceEntity place = suggests.get(position);
				nameEditText.setText(place.getTitle());
				nameEditText.setSelection(nameEditText.getText().length());
				// Set after setText, whose watcher clears the choice.
				chosen = place;
			}
		});
		nameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				chosen = null;
				filter();
			}
		});

		findViewById(R.id.topLeftImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.topRightImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEditText.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					ToastUtil.show(getApplicationContext(), R.string.place_new_hint1);
					return;
				}
				Intent data = new Intent();
				data.putExtra("day", day);
				data.putExtra("placeId", chosen == null ? "0" : chosen.getId());
				data.putExtra("placeName", name);
				// A chosen place with empty coordinates still reports "0" through orZero, the same
				// as the typed-name case.
				data.putExtra("lat", chosen == null ? "0" : orZero(chosen.getLat()));
				data.putExtra("lng", chosen == null ? "0" : orZero(chosen.getLng()));
				setResult(RESULT_OK, data);
				finish();
			}
		});

		// Suggestions come from the places the home screen cached; without a cache they are
		// fetched once from the server.
		places = new PlaceDAO(this).query(null, null, null, null);
		if (places.size() == 0) {
			httpManager.submit(new Runnable() {
				@Override
				public void run() {
					// If either page request throws, nothing is posted, so a failure in the second
					// call also discards the first page's places.
					try {
						TravelService service = new TravelService();
						final ArrayList<PlaceEntity> list = service.invokePlaces(0);
						list.addAll(service.invokePlaces(1));
						// The swap and refilter run on the UI thread, where the adapter and its
						// lists are otherwise touched.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								places = list;
								filter();
							}
						});
					} catch (Exception e) {
					}
				}
			});
		}
		// Fills the list at once from the cache; with an empty cache it shows nothing until the
		// fetch posts back.
		filter();
	}

	/** Places whose title contains the typed text; all of them while nothing is typed. */
	private void filter() {
		// Lowercasing both sides makes the match case-insensitive. An empty keyword is contained
		// in every title, so all titled places show, while a place with a null title is never
		// suggested.
		String kw = nameEditText.getText().toString().trim().toLowerCase();
		suggests.clear();
		for (PlaceEntity place : places) {
			if (place.getTitle() != null && place.getTitle().toLowerCase().contains(kw))
				suggests.add(place);
		}
		sugAdapter.notifyDataSetChanged();
	}

	private static String orZero(String value) {
		// Null or empty becomes "0", so the coordinate extras are never empty.
		return TextUtils.isEmpty(value) ? "0" : value;
	}
}
