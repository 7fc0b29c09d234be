/*
 * Loads the last edited travel from the local table and highlights its current visibility. A
 * button tap writes the new status through TravelDAO, and the screen closes either way.
 */
package com.melmezo.travel.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melmezo.travel.R;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.TravelEntity;

/**
 * Sets who may see the last edited travel: status "1" only me, "2" everyone, as in
 * CreateTravelActivity. A tap saves at once, in state 2 unless still 1, and closes.
 */
public class EditTravelAuthorityActivity extends BaseActivity {

	private TravelDAO travelDAO;
	private TravelEntity travelEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_travel_authority);
		travelDAO = new TravelDAO(this);
		travelEntity = travelDAO.getOne(null, "id = ?",
				new String[] { new CommonPreferenceDAO(this).getLastEditTravelId() });
		// If no travel row matches the stored id, the screen closes before any button is wired.
		if (travelEntity == null) {
			finish();
			return;
		}
		Button setSelfButton = (Button) findViewById(R.id.setSelfButton);
		Button setOthersButton = (Button) findViewById(R.id.setOthersButton);
		// Marks the current choice the way CreateTravelActivity does.
		if ("1".equals(travelEntity.getStatus())) {
			// Only status "1" changes the default look; any other status keeps the layout's own
			// styling.
			setSelfButton.setTextColor(Color.WHITE);
			setOthersButton.setTextColor(Color.GRAY);
			findViewById(R.id.setLinear).setBackgroundResource(R.drawable.create_new_bg);
		}
		setSelfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save("1");
			}
		});
		setOthersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save("2");
			}
		});
		findViewById(R.id.topLeftImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void save(String status) {
		// Tapping the status already saved writes nothing and just closes.
		if (!status.equals(travelEntity.getStatus())) {
			travelEntity.setStatus(status);
			// State 1 is kept as it is; any other state becomes 2, so a travel in state 0, for
			// example, is saved with state 2.
			if (travelEntity.getState() != 1)
				travelEntity.setState(2);
			travelDAO.update(travelEntity, "id = ?", new String[] { travelEntity.getId() });
		}
		finish();
	}
}
