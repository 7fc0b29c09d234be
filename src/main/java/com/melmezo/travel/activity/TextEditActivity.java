/*
 * Loads one record by either of its ids and shows its text with the cursor at the end. On confirm,
 * it saves the trimmed text to the same database row and closes.
 */
package com.melmezo.travel.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.melmezo.travel.R;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.utils.ToastUtil;
import com.melmezo.travel.views.WriteEditText;

/**
 * Edits the words of the text record given in the extra "recordId" (its id or localId). The save
 * stays local, in state 2 unless still 1, for TravelUpdateService to send.
 */
public class TextEditActivity extends BaseActivity {

	private WriteEditText contentEditText;
	private RecordDAO recordDAO;
	private RecordEntity recordEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_edit);
		recordDAO = new RecordDAO(this);
		String recordId = getIntent().getStringExtra("recordId");
		// The extra may be the server id or the local id, so both columns are tried. If neither
		// matches, the screen closes before any view is set up.
		recordEntity = recordDAO.getOne(null, "id = ?", new String[] { recordId });
		if (recordEntity == null)
			recordEntity = recordDAO.getOne(null, "localId = ?", new String[] { recordId });
		if (recordEntity == null) {
			finish();
			return;
		}
		contentEditText = (WriteEditText) findViewById(R.id.contentEditText);
		contentEditText.setText(recordEntity.getInfo());
		contentEditText.setSelection(contentEditText.getText().length());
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
				// Text that is empty after trimming, such as a body of only spaces, is refused
				// with a toast and nothing is saved.
				if (TextUtils.isEmpty(content)) {
					ToastUtil.show(getApplicationContext(), R.string.wenzi_tip0);
					return;
				}
				recordEntity.setInfo(content);
				if (recordEntity.getState() != 1)
					recordEntity.setState(2);
				// The back button closes without saving, so this update is the screen's only
				// write.
				recordDAO.update(recordEntity, "id = ?", new String[] { recordEntity.getId() });
				finish();
			}
		});
	}
}
