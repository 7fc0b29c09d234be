/*
 * Shows the travels linked to one place in a pull-to-refresh list, together with the place's photo
 * count. Each network fetch runs on httpManager and stores its results in travelDAO with state 6.
 * The background task then signals the handler, which rebuilds the adapter from those cached rows
 * on the UI thread. The list stays non-interactive from the start of each fetch until that message
 * arrives. The count fetch runs separately and only asks the adapter to redraw.
 */
package com.melmezo.travel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.PlaceListAdapter;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.PlaceDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.PlaceEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.views.xlistview.XListView;
import com.melmezo.travel.views.xlistview.XListView.IXListViewListener;

import java.util.ArrayList;

public class PlaceTravelActivity extends BaseActivity {

	private PlaceEntity placeEntity;
	private PlaceListAdapter placeAdapter;
	private XListView placeListView;
	private final int PLACE_TRAVEL_MESSAGE = 0;
	private TravelDAO travelDAO;
	private PlaceDAO placeDAO;
	/**
	 * Each fetch ends by sending PLACE_TRAVEL_MESSAGE, including after a failure. That message is
	 * the only place where loading indicators stop and interaction is turned back on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLACE_TRAVEL_MESSAGE:
				placeListView.stopLoadMore();
				placeListView.stopRefresh();
				// The adapter's data is always the full set of cached state-6 rows, so refresh and
				// load-more share this one reload path.
				placeAdapter.setDataSource(travelDAO.query(null, "state = ?", new String[] { "6" }, null));
				placeAdapter.notifyDataSetChanged();
				placeListView.setScrollable(true);
				placeListView.setFocusable(true);
				placeListView.setClickable(true);
				placeListView.setItemsCanFocus(true);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_travel);
		placeDAO = new PlaceDAO(this);
		travelDAO = new TravelDAO(this);
		String placeId = getIntent().getStringExtra("placeId");
		ArrayList<PlaceEntity> placeList = placeDAO.query(null, "id=?", new String[] { placeId }, null);
		if (placeList.size()>0) {
			placeEntity = placeList.get(0);
			// The count is reset to "0" before the network value arrives, so the adapter never
			// shows a stale stored count.
			placeEntity.setPhotoCount("0");
			initViews();
			onRefreshData();
			onRefreshPhotoCount();
		} else {
			finish();
		}
	}

	private void initViews() {
		Button backbtn = (Button) findViewById(R.id.backButton);
		backbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		placeListView = (XListView) findViewById(R.id.placeListView);
		placeAdapter = new PlaceListAdapter(this, new ArrayList<TravelEntity>(), placeEntity, mHandler);
		placeListView.setAdapter(placeAdapter);
		placeListView.setScrollable(true);
		placeListView.setFocusable(true);
		placeListView.setPullRefreshEnable(true);
		placeListView.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh(XListView view) {
				onRefreshData();
			}

			@Override
			public void onLoadMore(XListView view) {
				onLoadMoreData();
			}
		});

		placeListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// The first two list positions are not data rows, so position 2 maps to index 0 in
				// the data source.
				if (position > 1) {
					int i = position - 2;
					ArrayList<TravelEntity> travelList = placeAdapter.getDataSource();
					if(travelList.size()>0){
						Intent intent = new Intent();
						intent.putExtra("travelId", travelList.get(i).getId());
						intent.setClass(PlaceTravelActivity.this, TravelDetailSimpleActivity.class);
						startActivity(intent);
					}
				}
			}
		});
	}

	private void onRefreshPhotoCount() {
		httpManager.submit(new Runnable() {
			public void run() {
				try {
					TravelService service = new TravelService();
					int photoCount = service.invokePlacePhotoCount(placeEntity.getId());
					// Only a positive count replaces the "0" placeholder. On a ServiceException
					// the placeholder stays and the list is not redrawn.
					if(photoCount>0){
						placeEntity.setPhotoCount(photoCount + "");
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							placeAdapter.notifyDataSetChanged();
						}
					});
				} catch (ServiceException e) {
					return;
				}
			}
		});
	}

	private void onRefreshData() {
		// Interaction stays disabled until the handler message re-enables it. The list is changed
		// here, on the UI thread, not in the background task.
		placeListView.setScrollable(false);
		placeListView.setFocusable(false);
		placeListView.setClickable(false);
		placeListView.setItemsCanFocus(false);
		httpManager.submit(new Runnable() {
			@Override
			public void run() {
				try {
					TravelService service = new TravelService();
					// Refresh always asks for page 1 with 10 items per page.
					ArrayList<TravelEntity> placeTravelList = service.invokePlaceTravels(placeEntity.getId(), 10, 1);
					for (TravelEntity entity : placeTravelList) {
						// Fetched travels are tagged with state 6 so this screen can find them in
						// the shared travel table.
						entity.setState(6);
					}
					// The page replaces the cached state-6 rows, also when it is empty. A failure
					// keeps the old rows.
					travelDAO.delete("state = ?", new String[] { "6" });
					if (placeTravelList.size() > 0) {
						travelDAO.insert(placeTravelList);
					}
					handler.sendEmptyMessage(PLACE_TRAVEL_MESSAGE);
					return;
				} catch (ServiceException e) {
					handler.sendEmptyMessage(PLACE_TRAVEL_MESSAGE);
					return;
				}
			}
		});
	}

	private void onLoadMoreData() {
		placeListView.setScrollable(false);
		placeListView.setFocusable(false);
		placeListView.setClickable(false);
		placeListView.setItemsCanFocus(false);
		httpManager.submit(new Runnable() {
			@Override
			public void run() {
				try {
					TravelService service = new TravelService();
					// The next page is derived from the number of cached state-6 rows. For example,
					// 20 rows request page 3.
					int count = travelDAO.query(null, "state = ?", new String[] { "6" }, null).size();
					// 已加载的条数不是整页时，说明没有更多数据
					if (count % 10 != 0) {
						throw new ServiceException();
					}

					ArrayList<TravelEntity> placeTravelList = service.invokePlaceTravels(placeEntity.getId(), 10,
							count / 10 + 1);
					for (TravelEntity entity : placeTravelList) {
						entity.setState(6);
					}

					if (placeTravelList.size() > 0) {
						travelDAO.insert(placeTravelList);
					}
				} catch (ServiceException e) {
				} finally {
					// The message is sent on success, on an empty page and on the early exit
					// alike, so the list is always re-enabled.
					handler.sendEmptyMessage(PLACE_TRAVEL_MESSAGE);
				}
			}
		});

	}
}
