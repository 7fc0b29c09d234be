package com.melmezo.travel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.melmezo.travel.R;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.utils.ToastUtil;
import com.melmezo.travel.views.WriteEditText;

/**
 * Adds a text record to the last edited travel. Opened from the travel's own list (extra
 * "isMineEdit" true), the text goes right after the row given in "position", on that record's day;
 * otherwise it is filed under today and the travel opens.
 */
public class AddTextActivity extends BaseActivity {

	private WriteEditText contentEditText;
	private CommonPreferenceDAO preferenceDAO;
	private RecordDAO recordDAO;
	private int position;
	private boolean isMineEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_text);
		preferenceDAO = new CommonPreferenceDAO(this);
		recordDAO = new RecordDAO(this);
		position = getIntent().getIntExtra("position", 0);
		isMineEdit = getIntent().getBooleanExtra("isMineEdit", false);
		if (TextUtils.isEmpty(preferenceDAO.getLastEditTravelId())) {
			finish();
			return;
		}
		contentEditText = (WriteEditText) findViewById(R.id.contentEditText);
		findViewById(R.id.topLeftImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.topRightImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = contentEditText.getText().toString().trim();
				if (TextUtils.isEmpty(content)) {
					ToastUtil.show(getApplicationContext(), R.string.wenzi_tip0);
					return;
				}
				save(content);
				if (!isMineEdit) {
					startActivity(new Intent(getApplicationContext(), MineTravelDetailSimpleActivity.class));
				}
				finish();
			}
		});
	}

	private void save(String content) {
		String travelId = preferenceDAO.getLastEditTravelId();
		RecordEntity recordEntity = new RecordEntity();
		recordEntity.setRecordType(7);
		recordEntity.setTravelId(travelId);
		recordEntity.setUserId(preferenceDAO.getLoginUserId());
		recordEntity.setInfo(content);
		RecordEntity above = null;
		if (isMineEdit) {
			above = recordDAO.getOne(null, "travelId = ? and row = ? and state <> ?",
					new String[] { travelId, String.valueOf(position), "3" });
		}
		if (above != null) {
			// Takes the day and time of the record it follows, so the ordering by time holds.
			recordEntity.setDay(above.getDay());
			recordEntity.setTime(above.getTime());
			recordDAO.insertRecordById(recordEntity, position);
		} else {
			long now = System.currentTimeMillis();
			recordEntity.setTime(now / 1000 + "");
			recordEntity.setDay(StringUtils.convertSecondsToYYMMDDString(now));
			recordDAO.insertRecord(recordEntity);
		}
		// Sets place and day from the rows above and counts the texts.
		recordDAO.updateTravel(travelId);
	}
}
