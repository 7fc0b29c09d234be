/*
 * Shows a grid of one user's photos and loads them one page of COUNT at a time as the grid is
 * scrolled to its end. loadPage asks for page + 1 through getPhotoUrl and parses the JSON reply's
 * "count" and "photos" fields. On mHandler it then advances page, stores count in total and
 * appends the photos. The loading flag allows only one request at a time. Tapping a photo opens
 * TravelDetailSimpleActivity with that photo's travelId and recordId.
 */
package com.melmezo.travel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.ApiConstant;
import com.melmezo.travel.common.adapter.PhotoGridAdapter;
import com.melmezo.travel.service.entity.PhotoEntity;
import com.melmezo.travel.service.net.HttpGetConnector;
import com.melmezo.travel.service.parser.ResultParser;
import com.melmezo.travel.service.request.BaseGetRequest;
import com.melmezo.travel.utils.ToastUtil;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The photos of the user given by the extra "userId", page by page. A photo opens its travel at
 * that record.
 */
public class UserPhotoActivity extends BaseActivity {
	/**
	 * The number of photos asked for in each page request.
	 */
	protected static final int COUNT = 30;
	private GridView photoGridView;
	private PhotoGridAdapter photoAdapter;
	/**
	 * The last page loaded, 0 before any; server pages start at 1.
	 */
	private int page = 0;
	/**
	 * Taken from the "count" field of the latest reply and used to stop paging.
	 */
	private int total = 0;			// 服务器上的照片总数
	/**
	 * True from the start of a request until its result or failure has been handled on mHandler.
	 */
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_wall);
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		photoGridView = (GridView) findViewById(R.id.gridview);
		photoAdapter = new PhotoGridAdapter(this, new ArrayList<PhotoEntity>(), mHandler);
		photoGridView.setAdapter(photoAdapter);
		photoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PhotoEntity entity = photoAdapter.getDataSource().get(position);
				Intent intent = new Intent(UserPhotoActivity.this, TravelDetailSimpleActivity.class);
				intent.putExtra("travelId", entity.getTravelId());
				intent.putExtra("recordId", entity.getRecordId());
				startActivity(intent);
			}
		});
		// 滑到底部时加载下一页
		photoGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// page > 0 keeps scroll events before the first page from starting a second
				// request. For example, with total 70 and two pages (60 photos) shown, reaching
				// the end loads page 3; after that 70 is not below 70, so paging stops.
				if (page > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& photoAdapter.getCount() < total) {
					loadPage();
				}
			}
		});
		loadPage();
	}

	/** The address of one page of photos. */
	protected String getPhotoUrl(int page) {
		// The format arguments are userId, COUNT and page, in that order.
		return String.format(ApiConstant.TRAVEL517_API_WALLPHOTOS, getIntent().getStringExtra("userId"), COUNT, page);
	}

	private void loadPage() {
		if (loading) {
			return;
		}
		loading = true;
		// page is advanced only when a result arrives, so a failed page is requested again on the
		// next try.
		final String url = getPhotoUrl(page + 1);
		httpManager.submit(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject obj = new ResultParser().executeToObject(new HttpGetConnector(new BaseGetRequest() {
						@Override
						public HttpGet executeToEntity() {
							return new HttpGet(url);
						}
					}).getGetResponse());
					// A missing count reads as 0, which ends paging after this page.
					final int count = obj.optInt("count");
					final ArrayList<PhotoEntity> photoList = new ArrayList<PhotoEntity>();
					JSONArray photos = obj.optJSONArray("photos");
					// A missing "photos" array yields an empty page, yet page still advances.
					for (int i = 0; photos != null && i < photos.length(); i++) {
						JSONObject item = photos.optJSONObject(i);
						PhotoEntity entity = new PhotoEntity();
						entity.setId(item.optString("id"));
						entity.setTravelId(item.optString("travelId"));
						entity.setRecordId(item.optString("recordId"));
						entity.setImagePath(item.optString("imagePath"));
						entity.setUserId(item.optString("userId"));
						entity.setUserName(item.optString("userName"));
						entity.setInfo(item.optString("info"));
						entity.setcTime(item.optString("cTime"));
						photoList.add(entity);
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							page++;
							total = count;
							photoAdapter.addItems(photoList);
							photoAdapter.notifyDataSetChanged();
							// loading is cleared only after the photos are appended, so a scroll
							// event in between cannot start a request for the same page.
							loading = false;
						}
					});
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							ToastUtil.show(UserPhotoActivity.this, R.string.network_bad);
							// A failure keeps page as it was, so the next scroll to the end
							// retries the same page.
							loading = false;
						}
					});
				}
			}
		});
	}
}
