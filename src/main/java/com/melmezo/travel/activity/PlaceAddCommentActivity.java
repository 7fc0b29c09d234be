/*
 * Loads one record and fills the place name, rating bar and text from it. On confirm, it writes
 * the new rating and text back to the same local database row and closes.
 */
package com.melmezo.travel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.utils.ToastUtil;
import com.melmezo.travel.views.WriteEditText;

/**
 * Rates and reviews the place record given in the extra "recordId" (its id or localId): the stars
 * go to evaluate, the words to info. The save stays local, in state 2 unless still 1.
 */
public class PlaceAddCommentActivity extends BaseActivity {

	private WriteEditText contentEditText;
	private RatingBar ratingBar;
	private RecordDAO recordDAO;
	private RecordEntity recordEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_add_comment);
		recordDAO = new RecordDAO(this);
		String recordId = getIntent().getStringExtra("recordId");
		// The extra may hold either the server id or the local id, so both columns are tried. If
		// neither matches, the screen closes at once.
		recordEntity = recordDAO.getOne(null, "id = ?", new String[] { recordId });
		if (recordEntity == null)
			recordEntity = recordDAO.getOne(null, "localId = ?", new String[] { recordId });
		if (recordEntity == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.placeTextView)).setText(recordEntity.getPlaceName());
		ratingBar = (RatingBar) findViewById(R.id.placeStarButtonView);
		ratingBar.setRating(recordEntity.getEvaluate());
		contentEditText = (WriteEditText) findViewById(R.id.contentEditText);
		contentEditText.setText(recordEntity.getInfo());
		// Puts the cursor after the existing text so typing appends to it.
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
				// The rating is truncated to a whole number: 3.5 stars saves as 3, and half a star
				// becomes 0, which is refused with a toast.
				int evaluate = (int) ratingBar.getRating();
				if (evaluate == 0) {
					ToastUtil.show(getApplicationContext(), R.string.star_toast);
					return;
				}
				recordEntity.setEvaluate(evaluate);
				// Unlike the rating, the text may be left empty after trimming.
				recordEntity.setInfo(contentEditText.getText().toString().trim());
				if (recordEntity.getState() != 1)
					recordEntity.setState(2);
				recordDAO.update(recordEntity, "id = ?", new String[] { recordEntity.getId() });
				finish();
			}
		});
	}
}
