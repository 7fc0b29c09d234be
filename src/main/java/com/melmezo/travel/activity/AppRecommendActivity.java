/*
 * Lists recommended apps fetched from TravelService and, when a row is tapped, opens that app's
 * URL in whatever activity handles ACTION_VIEW. onCreate first builds the ListView with an empty
 * adapter in initView, then initData fetches on httpManager and hands the result to that same
 * adapter, so initView must run first or the posted update would find no adapter.
 */
package com.melmezo.travel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.AppRecommendAdapter;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.entity.AppEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.utils.ToastUtil;

import java.util.ArrayList;

public class AppRecommendActivity extends BaseActivity {

	private ArrayList<AppEntity> appList;
	private AppRecommendAdapter appAdapter;

	private ListView appListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_recommend);
		
		initView();
		initData();
	}

	private void initView(){
		appListView = (ListView) findViewById(R.id.appListView);
		
		appList = new ArrayList<AppEntity>();
		// The adapter starts on an empty list, so no rows appear until the fetch succeeds;
		// mHandler is also passed to the adapter.
		appAdapter = new AppRecommendAdapter(this, appList, mHandler);
		appListView.setAdapter(appAdapter);
		appListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// position indexes whatever list the adapter last received through setDataSource.
				AppEntity appEntity = (AppEntity) appAdapter.getItem(position);
				Uri uri = Uri.parse(appEntity.getUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}
	
	private void initData(){
		httpManager.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					TravelService service = new TravelService();
					// This runs on an httpManager worker thread, so only the fetch happens here.
					// The data swap and notifyDataSetChanged are posted through mHandler because
					// adapter changes must reach the ListView on the main thread.
					appList = service.invokeRecommendApp();
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							appAdapter.setDataSource(appList);
							appAdapter.notifyDataSetChanged();
						}
					});
					
				} catch (ServiceException e) {
					// A ServiceException shows a fixed text message and any other failure shows
					// the network_bad string; in both cases the list keeps its current rows.
					ToastUtil.threadShow(AppRecommendActivity.this, mHandler, "暂无推荐");
				}catch (Exception e) {
					ToastUtil.threadShow(AppRecommendActivity.this, mHandler, R.string.network_bad);
				}
			}
		});
	}

}
