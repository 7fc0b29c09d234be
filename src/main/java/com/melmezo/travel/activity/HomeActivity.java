/*
 * Builds the home screen: two pull-to-refresh travel lists and a grid of places under three tabs,
 * with a slider that moves under the chosen tab. Both travel lists are cached in one TravelDAO
 * table, told apart by state 4 (jingxuan) and state 5 (shijie). Places are cached in PlaceDAO.
 * Each load runs on httpManager and rewrites the cache, then sends a message to handler. On the UI
 * thread, handler reloads the matching adapter from the DAO and clears isLoading. xlistener sends
 * refresh and load-more gestures to the right loader by list id, and onClick switches tabs by view
 * id.
 */
package com.melmezo.travel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.HomeGridAdapter;
import com.melmezo.travel.common.adapter.HomeListAdapter;
import com.melmezo.travel.common.video.VideoRecorder;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.PlaceDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.PlaceEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.views.CommonPlusxView;
import com.melmezo.travel.views.LoadingDialog;
import com.melmezo.travel.views.UpgradeDialog;
import com.melmezo.travel.views.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class HomeActivity extends BaseActivity{

	/**
	 * Tab indices also serve as slider offsets, measured in slider widths, in setCurrentTab.
	 */
	private final int TAB_JINGXUAN = 0;
	private final int TAB_ZHONGGUO = 1;
	private final int TAB_SHIJIE = 2;
	
	/**
	 * Message codes for handler; each selects which adapter is reloaded from the cache.
	 */
	private final int MESSAGE_JINGXUAN = 0;
	private final int MESSAGE_ZHONGGUO = 1;
	private final int MESSAGE_SHIJIE = 2;
	
	private XListView shijieListView;
	private XListView jingxuanListView;
	private GridView zhongguoGridView;
	
	private HomeListAdapter shijieAdapter;
	private HomeListAdapter jingxuanAdapter;
	private HomeGridAdapter placeAdapter;
	
	private ImageView tabSliderView;
	
	private int windowWidth;
	
	/**
	 * This starts at TAB_JINGXUAN, so the setCurrentTab(TAB_JINGXUAN) call in onCreate returns
	 * without doing anything.
	 */
	private int preTabIndex = 0;
	private TravelDAO travelDAO;
	private PlaceDAO placeDAO;
	private LoadingDialog loadingDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.home_view);
		
		travelDAO = new TravelDAO(this);
		placeDAO = new PlaceDAO(this);
		
		shijieListView = (XListView)findViewById(R.id.shijieListView);
		jingxuanListView = (XListView)findViewById(R.id.jingxuanListView);
		zhongguoGridView = (GridView)findViewById(R.id.zhongguoGridView);
		
		jingxuanListView.setXListViewListener(xlistener);
		shijieListView.setXListViewListener(xlistener);

		loadingDialog = new LoadingDialog(this);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The screen width is used to size the tab slider to one third of it.
		windowWidth = wm.getDefaultDisplay().getWidth();
		
		initView();
		setCurrentTab(TAB_JINGXUAN);
		
		// The first tab's colour is set here because the setCurrentTab call above skips an
		// unchanged tab.
		View tabJingXuan = findViewById(R.id.Tab_JingXuan);
		((TextView)tabJingXuan).setTextColor(getGreenColor());
		
		// The update check only runs when the launching intent carries a "start" extra.
		if(getIntent().hasExtra("start")){
			UpgradeDialog.CheckUpdate(HomeActivity.this);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void initView() {
		
		// Cached rows are shown at once, before any network result comes back.
		ArrayList<TravelEntity> jingxuanList = travelDAO.query(null, " state = ?", new String[]{"4"}, null);
		ArrayList<TravelEntity> shijieList = travelDAO.query(null, " state = ?", new String[]{"5"}, null);
		
		jingxuanAdapter = new HomeListAdapter(this, jingxuanList, handler);
		shijieAdapter = new HomeListAdapter(this, shijieList, handler);
		placeAdapter = new HomeGridAdapter(this, new ArrayList<PlaceEntity>(), handler);
		
		jingxuanListView.setAdapter(jingxuanAdapter);
		shijieListView.setAdapter(shijieAdapter);
		zhongguoGridView.setAdapter(placeAdapter);
		
		jingxuanListView.setOnItemClickListener(itemListener);
		shijieListView.setOnItemClickListener(itemListener);
		zhongguoGridView.setOnItemClickListener(itemListener);
		
		tabSliderView = (ImageView) findViewById(R.id.tabSliderView);
		ViewGroup.LayoutParams lParams = tabSliderView.getLayoutParams();
		// For example, a 1080 px wide screen gives a 360 px slider, one tab wide.
		lParams.width = windowWidth / 3;
		tabSliderView.setLayoutParams(lParams);
		
        //初始化
		onRefreshRecommendData();
		// Each of the three initial loads is submitted as its own background task.
		onRefreshWorldData();
		onRefreshPlaceData();
		
		findViewById(R.id.botRightBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure here, such as a parent that is not a MainActivity, is swallowed.
				try {
					((MainActivity)getParent()).updateContent(3);
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * One flag is shared by both lists' refresh and load-more actions. While it is true, those
	 * four loaders submit nothing. It is set inside the background task and cleared only by
	 * handler, and the place loader ignores it.
	 */
	private boolean isLoading = false;
	
	private void onRefreshRecommendData() {
		if(!isLoading){
			// The blocking dialog appears only when there are no cached rows to show.
			if(jingxuanAdapter.getCount()==0){
				loadingDialog.show();
			}
			
			httpManager.submit(new Runnable() {
				@Override
				public void run() {
					try {
						isLoading = true;
						TravelService service = new TravelService();
						// Fetches page 1 with 10 items per page. Tagging each row with state 4
						// lets the delete below remove only this list's rows.
						ArrayList<TravelEntity> travelList = service.invokeTravels(10, 1);
						for (TravelEntity travelEntity : travelList) {
							travelEntity.setState(4);
						}
						// The delete runs only after the fetch succeeds, so a network failure
						// leaves the old cached rows in place.
						travelDAO.delete("state = ?", new String[]{"4"});
						travelDAO.insert(travelList);
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(HomeActivity.this, R.string.network_bad, Toast.LENGTH_SHORT).show();
							}
						});
					} finally {
						// The finally block always sends the message, even on failure, so the list
						// stops its refresh spinner and isLoading is reset. Errors from dismissing
						// the dialog are ignored.
						handler.sendEmptyMessage(MESSAGE_JINGXUAN);
						try {
							loadingDialog.dismiss();
						} catch (Exception e) {}
					}
				}
			});
		}
	}
	private void onLoadMoreRecommendData() {
		if(!isLoading){
			httpManager.submit(new Runnable() {
				@Override
				public void run() {
					try {
						isLoading = true;
						TravelService service = new TravelService();
						// The next page is worked out from the cached row count. For example, 20
						// cached rows give 20/10 + 1 = page 3.
						int page = travelDAO.query(null, "state = ?", new String[] { "4" }, null)
								.size()
								/ 10 + 1;
						ArrayList<TravelEntity> travelList = service.invokeTravels(10, page);
						for (TravelEntity travelEntity : travelList) {
							travelEntity.setState(4);
						}
						// Load-more appends rows and deletes nothing. Unlike refresh, its failures
						// show no toast.
						travelDAO.insert(travelList);
					} catch (ServiceException e) {
					} catch (Exception e) {
					} finally {
						handler.sendEmptyMessage(MESSAGE_JINGXUAN);
					}
				}
			});
		}
	}
	private void onRefreshWorldData() {
		if(!isLoading){
			httpManager.submit(new Runnable() {
				@Override
				public void run() {
					try {
						isLoading = true;
						TravelService service = new TravelService();
						// Same flow as the jingxuan refresh, but this uses invokePlaceTravels and
						// tags rows with state 5.
						ArrayList<TravelEntity> travelList = service.invokePlaceTravels(10, 1);
						for (TravelEntity travelEntity : travelList) {
							travelEntity.setState(5);
						}
						travelDAO.delete("state = ? ", new String[]{"5"});
						travelDAO.insert(travelList);
					} catch (ServiceException e) {
					} catch (Exception e) {
					} finally {
						handler.sendEmptyMessage(MESSAGE_SHIJIE);
					}
				}
			});
		}
	}
	private void onLoadMoreWorldData() {
		if(!isLoading){
			httpManager.submit(new Runnable() {
				@Override
				public void run() {
					try {
						isLoading = true;
						TravelService service = new TravelService();
						// The page number is worked out the same way, from the count of state 5
						// rows.
						int page = travelDAO.query(null, "state = ?", new String[] { "5" }, null).size()/10 + 1;
						ArrayList<TravelEntity> travelList = service.invokePlaceTravels(10, page);
						for (TravelEntity travelEntity : travelList) {
							travelEntity.setState(5);
						}
						travelDAO.insert(travelList);
					} catch (ServiceException e) {
					} catch (Exception e) {
					} finally {
						handler.sendEmptyMessage(MESSAGE_SHIJIE);
					}
				}
			});
		}
	}
	
	/**
	 * Not guarded by isLoading. The message is sent only on success, so a failed load leaves the
	 * grid unchanged.
	 */
	private void onRefreshPlaceData() {
		httpManager.submit(new Runnable() {
			@Override
			public void run() {
				try {
					TravelService service = new TravelService();
					ArrayList<PlaceEntity> placeList = service.invokePlaces(0);
					// Passing null for both arguments clears every cached place before the new
					// list is inserted.
					placeDAO.delete(null,null);
					placeDAO.insert(placeList);
					handler.sendEmptyMessage(MESSAGE_ZHONGGUO);
				} catch (ServiceException e) {
				} catch (Exception e) {
				}
			}
		});
	}

	private void setCurrentTab(int tabIndex) {
		// Choosing the tab that is already shown does nothing at all, including the animation.
		if (tabIndex != preTabIndex) {
			View tabJingXuan = findViewById(R.id.Tab_JingXuan);
			View tabZhongGuo = findViewById(R.id.Tab_ZhongGuo);
			View tabShiJie = findViewById(R.id.Tab_ShiJie);

			jingxuanListView.setVisibility(View.INVISIBLE);
			zhongguoGridView.setVisibility(View.INVISIBLE);
			shijieListView.setVisibility(View.INVISIBLE);
			
			switch (tabIndex) {
			case TAB_JINGXUAN:
				((TextView) tabJingXuan).setTextColor(getGreenColor());
				((TextView) tabZhongGuo).setTextColor(getBlackColor());
				((TextView) tabShiJie).setTextColor(getBlackColor());
				jingxuanListView.setVisibility(View.VISIBLE);
				
				break;

			case TAB_ZHONGGUO:
				((TextView) tabJingXuan).setTextColor(getBlackColor());
				((TextView) tabZhongGuo).setTextColor(getGreenColor());
				((TextView) tabShiJie).setTextColor(getBlackColor());
				zhongguoGridView.setVisibility(View.VISIBLE);
				
				// Entering this tab with an empty grid triggers a new place fetch.
				if(zhongguoGridView.getAdapter().getCount()==0){
					onRefreshPlaceData();
				}
				break;
				
			case TAB_SHIJIE:
				((TextView) tabJingXuan).setTextColor(getBlackColor());
				((TextView) tabZhongGuo).setTextColor(getBlackColor());
				((TextView) tabShiJie).setTextColor(getGreenColor());
				shijieListView.setVisibility(View.VISIBLE);
				break;
			}

			// With RELATIVE_TO_SELF, the offsets are in slider widths. Going from tab 0 to tab 2
			// moves the slider 2 widths, which is two thirds of the screen.
			float fromX = preTabIndex;
			float toX = tabIndex;

			TranslateAnimation ani = new TranslateAnimation(
			// 水平方向的坐标相对于自身宽度
					Animation.RELATIVE_TO_SELF,
					// // 开始移动时的X轴坐标
					fromX,
					// 水平方向的坐标相对于自身宽度
					Animation.RELATIVE_TO_SELF,
					// 结束移动时的X轴坐标
					toX,
					// 开始的时候Y轴的位置
					Animation.RELATIVE_TO_SELF, 0,
					// 结束的时候Y轴的位置
					Animation.RELATIVE_TO_SELF, 0);

			// The animation does not move the view's layout position, so fill-after keeps the
			// slider drawn at its end point. The next animation then starts from preTabIndex.
			ani.setFillAfter(true);// 让动画在执行之后完成之后义务保持其最后状态
			ani.setDuration(300);// 动画时长
			tabSliderView.startAnimation(ani);
			
			preTabIndex = tabIndex;
		}
	}
	
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
			// Positions in the two XListViews are shifted down by one before they index the data,
			// while position 0 is left as is. Grid positions are used unchanged.
			if((position>0) && !(parentView.getId()==R.id.zhongguoGridView)){
				position = position -1;
			}
			
			Intent intent = new Intent();
			switch (parentView.getId()) {
			case R.id.jingxuanListView:
				// A position equal to the data size is ignored. For example, with 10 items,
				// clicked position 11 becomes 10 and returns.
				if(position==jingxuanAdapter.getDataSource().size()){
					return;
				}
				intent.putExtra("travelId", jingxuanAdapter.getDataSource().get(position).getId());
				intent.setClass(HomeActivity.this, TravelDetailSimpleActivity.class);
				break;
			case R.id.zhongguoGridView:
				// The grid passes the place id to PlaceTravelActivity instead of a travel id.
				intent.putExtra("placeId", placeAdapter.getDataSource().get(position).getId());
				intent.setClass(HomeActivity.this, PlaceTravelActivity.class);
				break;
			case R.id.shijieListView:
				if(position==shijieAdapter.getDataSource().size()){
					return;
				}
				intent.putExtra("travelId", shijieAdapter.getDataSource().get(position).getId());
				intent.setClass(HomeActivity.this, TravelDetailSimpleActivity.class);
				break;

			}
			
			startActivity(intent);
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Tab_JingXuan:
			setCurrentTab(TAB_JINGXUAN);
			break;

		case R.id.Tab_ZhongGuo:
			setCurrentTab(TAB_ZHONGGUO);
			break;

		case R.id.Tab_ShiJie:
			setCurrentTab(TAB_SHIJIE);
			break;
		}
	}

	private int getGreenColor(){
		return Color.parseColor("#3ba867");
	}
	private int getBlackColor(){
		return Color.BLACK;
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request code 2, the returned video URI is saved and a thumbnail is made from the
		// saved path.
		if(data!=null && 2 == requestCode) {
			String videoPath = VideoRecorder.save(data.getData(), this);
			VideoRecorder.getThumb(videoPath,this);
		}
		if (data != null && 1 == requestCode) {
			data.hasExtra("videoPath");
		}
	};
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread,
	 * where adapters may be changed.
	 */
	private Handler handler= new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_JINGXUAN:
				jingxuanListView.stopRefresh();
				jingxuanListView.stopLoadMore();
				// The jingxuan list is read back newest first by dTime, while the shijie list
				// below uses no ordering.
				jingxuanAdapter.setDataSource(travelDAO.query(null, "state = ? order by dTime desc", new String[]{"4"}, null));
				jingxuanAdapter.notifyDataSetChanged();
				
				// Clearing the flag here, after the adapter is updated, lets the next refresh or
				// load-more start.
				isLoading = false;
				break;
			case MESSAGE_ZHONGGUO:
				// The grid always shows the whole place table.
				placeAdapter.setDataSource(placeDAO.query(null,null, null,null));
				placeAdapter.notifyDataSetChanged();
				break;
			case MESSAGE_SHIJIE:
				shijieListView.stopRefresh();
				shijieListView.stopLoadMore();
				shijieAdapter.setDataSource(travelDAO.query(null, "state = ?", new String[] { "5" }, null));
				shijieAdapter.notifyDataSetChanged();
				isLoading = false;
				break;
			}
		};
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The bottom plus view is closed whenever the activity stops.
		CommonPlusxView plusView = (CommonPlusxView)findViewById(R.id.commonBottomPlus);
		plusView.close();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    /**
     * Only the two XListViews are handled. The place grid has no refresh or load-more.
     */
    private XListView.IXListViewListener xlistener = new XListView.IXListViewListener() {
		@Override
		public void onRefresh(XListView xListView) {
			switch (xListView.getId()) {
				case R.id.jingxuanListView:
					onRefreshRecommendData();
					break;
				case R.id.shijieListView:
					onRefreshWorldData();
					break;
			}
		}

		@Override
		public void onLoadMore(XListView xListView) {
			switch (xListView.getId()) {
				case R.id.jingxuanListView:
					onLoadMoreRecommendData();
					break;
				case R.id.shijieListView:
					onLoadMoreWorldData();
					break;
			}
		}
		
	};
}
