/*
 * Shows the last edited travel's title for editing. An empty trimmed title is rejected with a
 * toast; otherwise the local travel row is updated and the screen closes.
 */
package com.melmezo.travel.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melmezo.travel.R;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.utils.ToastUtil;

/**
 * Renames the last edited travel. The change stays local, in state 2 unless still 1, for
 * TravelUpdateService to send.
 */
public class EditTravelTitleActivity extends BaseActivity {

	private EditText contentEditText;
	private TravelDAO travelDAO;
	private TravelEntity travelEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_travel_title);
		travelDAO = new TravelDAO(this);
		travelEntity = travelDAO.getOne(null, "id = ?",
				new String[] { new CommonPreferenceDAO(this).getLastEditTravelId() });
		// If no travel row matches the stored id, the screen closes before the editor is filled.
		if (travelEntity == null) {
			finish();
			return;
		}
		contentEditText = (EditText) findViewById(R.id.contentTitleEditText);
		contentEditText.setText(travelEntity.getTitle());
		// Places the cursor after the existing title.
		contentEditText.setSelection(contentEditText.getText().length());
		findViewById(R.id.cancelTitleImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.okTitleImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leading and trailing spaces are dropped, so a title of only spaces counts as
				// empty.
				String title = contentEditText.getText().toString().trim();
				if (TextUtils.isEmpty(title)) {
					ToastUtil.show(getApplicationContext(), R.string.titile_toast);
					return;
				}
				travelEntity.setTitle(title);
				// State 1 stays; any other state becomes 2 before TravelDAO writes the row.
				if (travelEntity.getState() != 1)
					travelEntity.setState(2);
				travelDAO.update(travelEntity, "id = ?", new String[] { travelEntity.getId() });
				finish();
			}
		});
	}
}
