package com.melmezo.travel.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.melmezo.travel.R;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.TravelEntity;

/**
 * Asks before deleting a travel. On OK, a travel never synced (state 1) is removed with its records
 * at once; any other is marked state 3, which TravelUpdateService deletes on the server and then
 * here. The static state tells the dismiss listener the outcome: 1 deleted, 0 not.
 */
public class DeleteTravelDialog extends AlertDialog {

	public static int state = 0;

	public DeleteTravelDialog(final Activity activity, final TravelEntity travelEntity) {
		super(activity);
		setOwnerActivity(activity);
		state = 0;

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TravelDAO travelDAO = new TravelDAO(activity);
				if (travelEntity.getState() == 1) {
					travelDAO.delete("id = ?", new String[] { travelEntity.getId() });
					new RecordDAO(activity).delete("travelId = ?", new String[] { travelEntity.getId() });
				} else {
					travelEntity.setState(3);
					travelDAO.update(travelEntity, "id = ?", new String[] { travelEntity.getId() });
				}
				state = 1;
				dismiss();
			}
		};

		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		};

		setTitle(R.string.dialog_point);
		setMessage(activity.getText(R.string.mine_travels_delete));
		setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.dialog_sure), positiveListener);
		setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.dialog_cancel), negativeListener);
	}
}
