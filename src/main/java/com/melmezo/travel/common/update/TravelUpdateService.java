/*
 * Uploads locally pending travel and record changes to the server through TravelService, then
 * marks the local rows as synced or removes them. onHandleIntent checks the static isSync flag and
 * the wifi-only preference, then hands the whole sync to one task on a thread pool. The task
 * handles travels first, so the records of a newly added travel already carry the server's travel
 * id before the record pass sends them. Row states 1, 2 and 3 choose the add, edit and delete
 * calls, and a handled row is set to state 0 or deleted, while isSync is cleared by the task when
 * it ends.
 */
package com.melmezo.travel.common.update;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.utils.ConnectedState;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TravelUpdateService  extends IntentService{

	public static final String TAG = TravelUpdateService.class.getSimpleName();
	/**
	 * The platform builds the service object on the main thread, so this handler is bound there
	 * and the toast posted from the pool thread runs on the main thread.
	 */
	public Handler mHandler = new Handler();
	private TravelService service;
	private RecordDAO recordDAO;
	private TravelDAO travelDAO;
	private CommonPreferenceDAO preferenceDAO;
	private ExecutorService httpManager;
	
	public TravelUpdateService() {
		super(TAG);
	}

	public TravelUpdateService(String name) {
		super(TAG);
	}

	/**
	 * Static and volatile so every instance and the pool thread see the same value.
	 */
	public static volatile boolean isSync = false;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!isSync) {
			// A new pool is made for each intent, and only one task is ever submitted to it, so
			// the sync runs on a single thread.
			httpManager = Executors.newFixedThreadPool(5);
			recordDAO = new RecordDAO(getApplicationContext());
			travelDAO = new TravelDAO(getApplicationContext());
			service = new TravelService();
			preferenceDAO = new CommonPreferenceDAO(getApplicationContext());
			// Device description sent with each new travel, made of the model name, then
			// ";Android", then the OS release.
			final String from = Build.MODEL + ";Android"
					+ Build.VERSION.RELEASE;
			Log.i(TAG, "update service start");
			// When wifi-only sync is on and there is no wifi, nothing is submitted and isSync
			// stays false, so the next start tries again.
			if (preferenceDAO.isWifiSync()
					&& !ConnectedState.isWifi(getApplicationContext())) {
				Log.i(TAG, "wifisync set and no wifi, quit");
			} else {
				// Set here, on the service's thread, so that a start right after this one finds
				// the sync running.
				isSync = true;
				httpManager.submit(new Runnable() {

					@Override
					public void run() {
						ArrayList<TravelEntity> travelList = null;
						// Only the logged-in user's travels in states 1 to 3 are fetched, because
						// rows in state 0 already match the server.
						travelList = travelDAO
								.query(null, "userId = ? and state in (?,?,?)",
										new String[] {
												preferenceDAO.getLoginUserId(),
												"1", "2", "3" }, null);
						// 没有登陆并且没有同步本地的，则退出
						if (!preferenceDAO.isLogined() && travelList.size() > 0) {
							// The sync quits only when the user is logged out and travels are
							// pending; an empty list lets it go on to the record pass.
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(
											getApplicationContext(), "登录之后就可以同步纪念册到服务器了",
											Toast.LENGTH_LONG).show();
								}
							});
							isSync = false;
							return;
						}
						Log.i(TAG, travelList.size()
								+ " travels to be updated");
						// A failure on one travel is caught below, so its state is left unchanged
						// for a retry on the next sync and the loop moves on.
						for (TravelEntity travelEntity : travelList) {
							try {
								// The three checks are separate ifs, but each handled branch sets
								// state 0 or deletes the row, so a travel takes only one branch
								// per pass.
								if (travelEntity.getState() == 1) {
									String travelId = service
											.invokeAddTravel(
													preferenceDAO
															.getSessionId(),
													travelEntity.getTitle(),
													from,
													travelEntity.getStatus());
									// The local id is replaced by the server's id, and the update
									// finds the row by the old id, so the row keeps its data under
									// the new key.
									String oldTravelId = travelEntity.getId();
									travelEntity.setId(travelId);
									travelEntity
											.setUserName(preferenceDAO
													.getLoginUserName());
									travelEntity.setState(0);
									travelDAO.update(travelEntity, "id = ?",
											new String[] { oldTravelId });

									// Child records and the last-edited travel id still point at
									// the old id and are moved to the new one, so the record pass
									// below sends them under the server id.
									ArrayList<RecordEntity> recordList = recordDAO
											.query(null, "travelId = ?",
													new String[] { oldTravelId },
													null);
									for (RecordEntity recordEntity : recordList) {
										recordEntity.setTravelId(travelId);
										recordEntity.setUserId(preferenceDAO
												.getLoginUserId());
										recordDAO.update(recordEntity, "id = ?",
												new String[] { recordEntity
														.getId() });
									}
									if (oldTravelId.equals(preferenceDAO
											.getLastEditTravelId())) {
										preferenceDAO.setLastEditTravelId(travelId);
									}
									Log.i(TAG,"add travel: "+oldTravelId + " to " + travelId);
								}
								if (travelEntity.getState() == 2) {
									Log.i(TAG, "update travel: "+travelEntity.getId());
									service.invokeEditTravel(
											preferenceDAO.getSessionId(),
											travelEntity.getId(),
											travelEntity.getTitle(),
											travelEntity.getCover(),
											travelEntity.getStatus());
									travelEntity.setState(0);
									travelDAO.update(travelEntity, "id = ?",
											new String[] { travelEntity
													.getId() });
								}
								if (travelEntity.getState() == 3) {
									Log.i(TAG, "delete travel: "+travelEntity.getId());
									service.invokeDelTravel(
											preferenceDAO.getSessionId(),
											travelEntity.getId());
									// The travel's records are deleted locally too, each one by
									// its own id.
									travelDAO.delete("id = ?",
											new String[] { travelEntity.getId() });
									ArrayList<RecordEntity> recordList = recordDAO
											.query(null, "travelId = ?",
													new String[] { travelEntity
															.getId() }, null);
									for (RecordEntity recordEntity : recordList) {
										recordDAO.delete("id = ?", new String[] { recordEntity.getId() });
									}
								}
							} catch (ServiceException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// The ordering clause is carried inside the selection string, so records
						// are sent in ascending row order; this query does not filter by user.
						ArrayList<RecordEntity> recordList = recordDAO.query(
								null, "state in (?,?,?) order by row asc",
								new String[] { "1", "2", "3" }, null);
						Log.i(TAG, recordList.size()
								+ " records to be updated");
						for (RecordEntity recordEntity : recordList) {
							try {
								// A record edited before it was ever uploaded still has a "local_"
								// id, so it is sent as an add instead of an edit.
								if (recordEntity.getState() == 2
										&& recordEntity.getId().startsWith(
												"local_")) {
									recordEntity.setState(1);
								}
								if (recordEntity.getState() == 1) {
									// The server returns a new entity, which is stored as a new
									// row in state 0 that keeps the local id, and the local row is
									// deleted. recordEntity itself stays in state 1, so the edit
									// and delete checks below do not fire for it.
									RecordEntity remoteEntity = service
											.invokeAddRecord(
													preferenceDAO
															.getSessionId(),
													recordEntity);
									remoteEntity.setState(0);
									remoteEntity.setLocalId(recordEntity
											.getId());
									recordDAO.insert(remoteEntity);
									recordDAO.delete("id = ?",
											new String[] { recordEntity
													.getId() });
									TravelEntity travelEntity = travelDAO
											.getOne(null, "id = ?",
													new String[] { recordEntity
															.getTravelId() });
									// When the travel's cover is this record's local picture, the
									// cover is switched to the uploaded picture and the travel is
									// set to state 2. The travel pass has already run, so that
									// edit reaches the server on a later sync.
									if (travelEntity.getCover().equals(
											recordEntity.getPic())) {
										travelEntity.setCover(remoteEntity
												.getPic());
										travelEntity.setState(2);
										travelDAO.update(
												travelEntity,
												"id = ?",
												new String[] { travelEntity
														.getId() });
									}
									Log.i(TAG,
											"add record: "
													+ recordEntity.getId()
													+ " to "
													+ remoteEntity.getId()
													+ " type: "
													+ remoteEntity.getType()
													+ " row: "
													+ remoteEntity.getRow());
								}
								if (recordEntity.getState() == 2) {
									Log.i(TAG,
											"update record: "
													+ recordEntity.getId()
													+ " type: "
													+ recordEntity.getType()
													+ " row: "
													+ recordEntity.getRow());
									service.invokeEditRecord(
											preferenceDAO.getSessionId(),
											recordEntity);
									recordEntity.setState(0);
									recordDAO.update(recordEntity, "id = ?",
											new String[] { recordEntity
													.getId() });
								}
								if (recordEntity.getState() == 3) {
									Log.i(TAG,
											"delete record: "
													+ recordEntity.getId()
													+ " type: "
													+ recordEntity.getType()
													+ " row: "
													+ recordEntity.getRow());
									service.invokeDelRecord(
											preferenceDAO.getSessionId(),
											recordEntity.getId());
									recordDAO.delete("id = ? ",
											new String[] { recordEntity
													.getId() });
								}
							} catch (ServiceException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// The per-item catches keep exceptions from skipping this line, so the
						// flag is cleared after every full pass.
						isSync = false;
					}
				});
			}
			// shutdown does not wait: the submitted task keeps running after onHandleIntent
			// returns, and the pool accepts no further tasks.
			httpManager.shutdown();

		} else {
			Log.i(TAG, "update service already running, quit");
		}

	}

}
