/*
 * Lets the user attach a description to the photo whose path arrives in the "path" extra, then
 * save it as a record under a chosen travel. Travels with state "1" are loaded into a picker. The
 * picker's first row creates a new travel, and each later row maps to the travelList entry one
 * place earlier. The chosen travel's id is kept in CommonPreferenceDAO. The OK button reads that
 * stored id, inserts a type-6 RecordEntity, raises the travel's photo count by one and opens
 * MineTravelDetailSimpleActivity; with no stored id nothing is saved.
 */
package com.melmezo.travel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.EditTravelListAdapter;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.views.WriteEditText;

import java.util.ArrayList;

public class AddPhotoActivity extends BaseActivity {

	private TextView travelTextView;

	private TravelDAO travelDAO;

	private ArrayList<TravelEntity> travelList;

	private CommonPreferenceDAO preferenceDAO;

	private ListView editTravelListView;

	private WriteEditText contentEditText;

	/**
	 * Photo path from the "path" extra; it is stored as the record's picture.
	 */
	private String filePath;

	private RecordDAO recordDAO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_photo_description);
		preferenceDAO = new CommonPreferenceDAO(this);
		travelDAO = new TravelDAO(this);
		recordDAO = new RecordDAO(this);
		filePath = getIntent().getStringExtra("path");

		initView();
	}

	private void initView() {
		travelTextView = (TextView) findViewById(R.id.editTravelTextView);
		editTravelListView = (ListView) findViewById(R.id.editTravelListView);
		// Only travels whose state column is "1" are offered in the picker.
		travelList = travelDAO.query(null, "state = ?",
				new String[] { "1" }, null);
		EditTravelListAdapter adapter = new EditTravelListAdapter(this,
				travelList, 1);
		// The adapter is attached and the first travel preselected only when at least one such
		// travel exists and no travel id has been stored yet; otherwise the choose bar is hidden
		// and any stored id stays as the save target.
		if (travelList.size() > 0
				&& TextUtils.isEmpty(preferenceDAO.getLastEditTravelId())) {
			// 旅行列表的适配器
			editTravelListView.setAdapter(adapter);
			travelTextView.setText(travelList.get(0).getTitle());
			preferenceDAO.setLastEditTravelId(travelList.get(0).getId());
			findViewById(R.id.chooseTravelRelativeLayout).setVisibility(
					View.VISIBLE);
		} else {
			findViewById(R.id.chooseTravelRelativeLayout).setVisibility(
					View.GONE);
		}

		contentEditText = (WriteEditText) findViewById(R.id.contentEditText);
		findViewById(R.id.photoAddBottomBar).setVisibility(View.VISIBLE);

		findViewById(R.id.chooseTravelRelativeLayout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (editTravelListView.getVisibility() == View.VISIBLE) {
							editTravelListView.setVisibility(View.INVISIBLE);
						} else {
							editTravelListView.setVisibility(View.VISIBLE);
						}
					}
				});

		editTravelListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// Row 0 is the "new travel" entry, so travel rows are shifted by one: tapping row
				// 2 selects travelList.get(1) and stores its id for the save step.
				if (position == 0) {
					// 新建旅行
					Intent intent = new Intent(getApplicationContext(),
							CreateTravelActivity.class);
					startActivity(intent);
				} else {
					EditTravelListAdapter adapter = (EditTravelListAdapter) editTravelListView
							.getAdapter();
					adapter.setCurrentItem(position);
					adapter.notifyDataSetChanged();
					editTravelListView.setVisibility(View.GONE);
					if (travelList != null && position != 0) {
						TravelEntity travel = travelList.get(position - 1);
						preferenceDAO.setLastEditTravelId(travel.getId());
						travelTextView.setText(travel.getTitle());
					}
				}

			}
		});

		// 返回
		findViewById(R.id.photoAddBackImageButton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// OK
		findViewById(R.id.photoAddOKImageButton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						httpManager.submit(new Runnable() {

							@Override
							public void run() {
								WindowManager wm = (WindowManager) getApplicationContext()
										.getSystemService(
												Context.WINDOW_SERVICE);

								int height = wm.getDefaultDisplay().getWidth();
								int width = wm.getDefaultDisplay().getHeight();
								String content = contentEditText.getText()
										.toString().trim() + "";

								// Nothing is written unless a target travel id has been stored,
								// either during setup above or by a picker tap.
								if (!TextUtils.isEmpty(preferenceDAO
										.getLastEditTravelId())) {
									RecordEntity recordEntity = new RecordEntity();
									recordEntity.setRecordType(6);
									// Time is kept as whole seconds in a string: 12345678 ms
									// becomes "12345".
									recordEntity.setTime((System
											.currentTimeMillis() / 1000)
											+ "");
									recordEntity.setTravelId(preferenceDAO
											.getLastEditTravelId());
									recordEntity.setUserId(preferenceDAO.getLoginUserId());
									recordEntity.setWidth(width);
									recordEntity.setHeight(height);
									recordEntity.setPic(filePath);
									recordEntity.setInfo(content);
									recordEntity.setDay(StringUtils.convertSecondsToYYMMDDString(System
											.currentTimeMillis()));
									recordDAO.insertRecord(recordEntity);

									// Re-reads the travel by the stored id; get(0) expects that
									// row to exist and throws on an empty result.
									TravelEntity travelEntity = travelDAO
											.query(null, "id = ?",
													new String[] { preferenceDAO
															.getLastEditTravelId() },
													null).get(0);
									// The photo count is stored as text, so it is parsed,
									// incremented and written back: "3" becomes "4"; a non-numeric
									// value makes Integer.valueOf throw.
									int photoCount = Integer.valueOf(travelEntity
											.getPhotoCount());
									travelEntity.setPhotoCount(photoCount + 1
											+ "");
									travelDAO
											.update(travelEntity, "id = ?",
													new String[] { preferenceDAO
															.getLastEditTravelId() });

									Intent intent = new Intent(
											getApplicationContext(),
											MineTravelDetailSimpleActivity.class);
									startActivity(intent);
									finish();
								}
							}
						});
					}
				});
	}

}
