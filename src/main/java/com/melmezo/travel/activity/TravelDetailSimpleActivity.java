/*
 * Shows one travel diary: a cover page with title, author line and counters, a flippable list of
 * its records, a side panel listing only records of type 1 or 2, and a map that replays the route.
 * The travel comes from TravelDAO, or from TravelService when absent, and records from RecordDAO,
 * refreshed from the network for synced travels. initMap turns place and photo records into map
 * stops. Playback threads post polyline pieces to mHandler and chain stops through showPic and
 * hidePicDelay, sharing markWhere, indexposition, isPlaying and isDraw.
 */
package com.melmezo.travel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.NavigationListAdapter;
import com.melmezo.travel.common.adapter.TravelDetailListAdapter;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.utils.DensityUtil;
import com.melmezo.travel.utils.DisplayNextView;
import com.melmezo.travel.utils.FileDownLoader;
import com.melmezo.travel.utils.Flip3dAnimation;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.utils.ToastUtil;
import com.melmezo.travel.views.LoadingDialog;
import com.melmezo.travel.views.NavigationDialog;
import com.melmezo.travel.views.StarLinearView;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

/**
 * Holds the screen's views, the DAO and service helpers and the map playback state; the map lists
 * are filled once by initMap and then read by addAllMarkToMap, the three line-drawing methods,
 * showPic and goToPoint.
 */
public class TravelDetailSimpleActivity extends BaseActivity {

	private TravelDAO travelDAO;
	private RecordDAO recordDAO;
	private UserDAO userDAO;
	private CommonPreferenceDAO preferenceDAO;

	private UserEntity userEntity;

	private TravelEntity entity;
	private String travelId;
	/**
	 * Pending jump target from the intent; jumpRecord clears it only after finding the record, so
	 * a miss on cached data can still succeed after the network load calls jumpRecord again.
	 */
	private String recordId = null;
	/**
	 * Pending comment to open; jumpRecord starts the comment screen once and then sets this to
	 * null so later onResume calls do not reopen it.
	 */
	private String commentId = null;
	private TextView detail_author_time_count_TextView;// 发布者，发布时间，天数，图片数
	private TextView detail_browser_comment_zan_TextView;// 浏览、评论、赞
	private TextView detail_title_TextView;
	private ImageLoadView detail_usericon_ImageLoadView;
	private ImageLoadView detail_cover_ImageView;
	private ImageButton detail_share_ImageButton;
	private ImageButton detail_show_ImageButton;
	private ViewFlipper detail_root_ViewFlipper;
	private TravelDetailListAdapter detailAdapter;
	private ListView detail_ListView;
	private TravelService service;
	private ImageView popup_map_ImageButton;
	private LinearLayout popupmapLinear;

	private RelativeLayout popupView;
	private RelativeLayout popupbgView;
	private ImageLoadView popup_usericon_ImageLoadView;
	private TextView popup_title_TextView;

	private ListView navigationListView;
	/**
	 * Filtered list backing navigationAdapter: only records whose recordType is 1 or 2, rebuilt in
	 * place by initNavigationData.
	 */
	ArrayList<RecordEntity> RecordnavigationList;
	/**
	 * Refers to the full record list shown in detail_ListView, used to turn a click in the side
	 * panel into a row position of the main list.
	 */
	ArrayList<RecordEntity> navigationList;
	private NavigationListAdapter navigationAdapter;

	private PopupWindow popupwindow;

	private LinearLayout commentLinear;
	private LinearLayout zanLinear;
	private LinearLayout shareLinear;
	/**
	 * Display width in pixels, used as the width of the popup bar.
	 */
	private int windowWidth;
	private ImageView zanCountImageView;
	private TextView commentCountTextView;
	private TextView zanCountTextView;

	private NavigationDialog navigationDialog;
	/**
	 * Not read or written by any method here.
	 */
	int lastHeight = 0;

	private LoadingDialog loadingDialog;

	private boolean isBrowser = false;

	private ImageButton popup_navigation_ImageButton;

	private FrameLayout mapframlayout;

	/**
	 * Like state shown by the zan icon; flipped at once on tap and then overwritten by the server
	 * answer.
	 */
	private boolean isZaned;

	/**
	 * True while the record list faces the user and false while the map does; flipped after each
	 * applyRotation call and reset to true in onResume.
	 */
	private boolean isFirstImage = true;

	/**
	 * first and scrollPosition carry the start row and target row into the smooth-scroll thread
	 * started from the side panel.
	 */
	private int first;
	private int scrollPosition;
	private MapView mapView;
	private AMap aMap;
	/**
	 * Shared bounds builder that is never reset, so every point accepted by addAllMarkToMap stays
	 * in it across calls.
	 */
	private LatLngBounds.Builder bounds;
	/**
	 * One marker per stop in record order; photoArrayList and positionArrayList grow in step with
	 * it, so the same index names the stop, its picture (or noPic) and its record index in
	 * RecordList.
	 */
	private ArrayList<MarkerOptions> markerArrayList;
	/**
	 * Stop markers inserted among the track points by time; stays empty whenever poinStrings is
	 * null, which switches playback to drawLine.
	 */
	private ArrayList<MarkerOptions> markerOptions;
	private ArrayList<String> photoArrayList;
	private ArrayList<Marker> markerList;
	private LinearLayout ll_showinfo;
	private ImageLoadView iv_lineIMG;
	private TextView tv_time;
	private TextView tv_info;
	private TextView tv_placename;
	private StarLinearView tv_placeStarView;
	private ImageView cb_play;
	/**
	 * Each getTrackText read appends one entry to this list.
	 */
	private ArrayList<String> pointArrayList;
	private int index = 0;
	private int pictureindex;
	private String res = "";
	/**
	 * Index into markerArrayList of the stop being shown or drawn from during playback.
	 */
	private int markWhere = 0;
	/**
	 * isPlaying is tested by every posted drawing step, so setting it false stops the red line;
	 * isShowPic records that the info panel is visible; isfirst means the next play starts from
	 * stop 0; isDraw lets the pending hidePicDelay continue the chain.
	 */
	private boolean isPlaying = false;
	private boolean isShowPic = false;
	private boolean isfirst = true;
	private boolean isDraw = true;
	/**
	 * Index into markerOptions of the current segment start; -1 marks that stop 0 was shown but no
	 * segment drawn yet.
	 */
	private int indexposition = 0;
	/**
	 * Place name of the latest stop, used by initMap to decide whether a photo belongs to that
	 * stop or starts a new one.
	 */
	private String placeName = "";
	private ArrayList<RecordEntity> RecordList;
	private ArrayList<Integer> positionArrayList;
	/**
	 * Holds, as strings, the RecordList indices of photo records that directly follow a place
	 * record.
	 */
	private ArrayList<String> placephotoArrayList;
	/**
	 * Placeholder stored in photoArrayList for a stop that has no picture; showPic skips loading
	 * an image for it.
	 */
	private String noPic = "noPic";
	/**
	 * Moving end of the animated red line; worker threads read it to compute the next point and
	 * the posted UI steps advance it after each piece is added.
	 */
	private LatLng latlan_from = null;
	/**
	 * True until a photo has taken the current stop's picture slot, so only the first matching
	 * photo replaces noPic.
	 */
	private boolean ifHasPic = true;
	/**
	 * Sphere radius in metres used by the distance helpers.
	 */
	private static final double EARTH_RADIUS = 6378137.0;
	/**
	 * Number of setSelection posts the side-panel scroll makes, 20 ms apart.
	 */
	private int stepCount = 5;
	/**
	 * scrollLast is the Y of the touch-down and scrollNow the latest move Y; their order decides
	 * whether the popup bar is shown or hidden.
	 */
	private float scrollLast;
	private float scrollNow;
	private int statusbarHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_detailsimple);

		detail_author_time_count_TextView = (TextView) findViewById(R.id.detail_author_time_count_TextView);
		detail_browser_comment_zan_TextView = (TextView) findViewById(R.id.detail_browser_comment_zan_TextView);
		detail_title_TextView = (TextView) findViewById(R.id.detal_title_TextView);

		mapView = (MapView) findViewById(R.id.map);
		// MapView needs the saved state passed on here; onResume, onPause, onDestroy and
		// onSaveInstanceState below forward the other lifecycle calls to it.
		mapView.onCreate(savedInstanceState);
		mapframlayout = (FrameLayout) findViewById(R.id.mapframlayout);
		markerOptions = new ArrayList<MarkerOptions>();
		markerArrayList = new ArrayList<MarkerOptions>();
		photoArrayList = new ArrayList<String>();
		placephotoArrayList = new ArrayList<String>();
		markerList = new ArrayList<Marker>();
		placephotoArrayList = new ArrayList<String>();
		bounds = new LatLngBounds.Builder();
		ll_showinfo= (LinearLayout) findViewById(R.id.ll_showinfo);
		iv_lineIMG= (ImageLoadView) findViewById(R.id.iv_lineIMG);
		tv_time= (TextView) findViewById(R.id.tv_time);
		tv_info= (TextView) findViewById(R.id.tv_info);
		tv_placename= (TextView) findViewById(R.id.tv_placename);
		tv_placeStarView= (StarLinearView) findViewById(R.id.tv_placeStarView);
		cb_play= (ImageView) findViewById(R.id.map_pause);
		pointArrayList = new ArrayList<String>();
		positionArrayList = new ArrayList<Integer>();

		detail_show_ImageButton = (ImageButton) findViewById(R.id.detail_show_ImageButton);
		detail_share_ImageButton = (ImageButton) findViewById(R.id.detail_share_ImageButton);
		detail_usericon_ImageLoadView = (ImageLoadView) findViewById(R.id.detail_usericon_ImageLoadView);
		detail_cover_ImageView = (ImageLoadView) findViewById(R.id.detail_cover_ImageLoadView);
		detail_root_ViewFlipper = (ViewFlipper) findViewById(R.id.detail_root_ViewFlipper);
		detail_ListView = (ListView) findViewById(R.id.detail_ListView);

		popup_map_ImageButton = (ImageView) findViewById(R.id.popup_map_ImageButton);
		popupmapLinear = (LinearLayout) findViewById(R.id.popupmapLinear);
		popupView = (RelativeLayout) findViewById(R.id.popupView);
		popupbgView = (RelativeLayout) findViewById(R.id.popupbgView);
		navigationListView = (ListView) findViewById(R.id.navigation_ListView);
		RecordnavigationList = new ArrayList<RecordEntity>();
		navigationList = new ArrayList<RecordEntity>();

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// Measured once here; initView measures the width again into its own local for the cover
		// size.
		windowWidth = display.getWidth();

		commentLinear = (LinearLayout) findViewById(R.id.commentLinear);
		zanLinear = (LinearLayout) findViewById(R.id.zanLinear);
		shareLinear = (LinearLayout) findViewById(R.id.shareLinear);
		zanCountImageView = (ImageView) findViewById(R.id.zanCountImageView);
		commentCountTextView = (TextView) findViewById(R.id.commentCountTextView);
		zanCountTextView = (TextView) findViewById(R.id.zanCountTextView);

		// Both adapters start with empty lists and receive data from refreshFromDb or the network
		// load; mHandler is passed so they can post back to the main thread.
		detailAdapter = new TravelDetailListAdapter(this,
				new ArrayList<RecordEntity>(), mHandler);
		detail_ListView.setAdapter(detailAdapter);

		navigationAdapter = new NavigationListAdapter(this,
				new ArrayList<RecordEntity>(), mHandler);
		navigationListView.setAdapter(navigationAdapter);

		service = new TravelService();
		travelDAO = new TravelDAO(this);
		recordDAO = new RecordDAO(this);
		userDAO = new UserDAO(this);
		preferenceDAO = new CommonPreferenceDAO(this);
		preferenceDAO.removeLatestCommentEntity();

		loadingDialog = new LoadingDialog(this);

		travelId = getIntent().getStringExtra("travelId");

		// Without a travel id nothing can be queried, so the screen closes at once.
		if (TextUtils.isEmpty(travelId)) {
			finish();
		} else {

			isBrowser = getIntent().getBooleanExtra("isBrowser", false);

			recordId = getIntent().getStringExtra("recordId");
			commentId = getIntent().getStringExtra("commentId");

			// A cached travel builds the views straight away and then refreshes from the network;
			// a missing one goes through initTravel, which runs the init chain itself once the
			// fetch succeeds. initView must run before initmPopupWindowView because it loads
			// userEntity, which the popup reads in browser mode.
			entity = travelDAO.getOne(null, "id = ?", new String[] { travelId });

			if (entity == null) {
				initTravel();
			} else {
				initView();
				refreshFromDb();
				initData();
				initNavigationview();
				initmPopupWindowView();
				initMap();
			}
		}

	}
	
	/**
	 * Reads the id of the internal status_bar_height dimension by reflection and converts it to
	 * pixels; if any step throws, the trace is printed and 0 is returned, so the popup bar is then
	 * placed at the very top.
	 */
	public static int getStatusBarHeight(Context context) {
		int statusBarHeight = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return statusBarHeight;
	}


	/**
	 * Inflates the bar shown above the list with avatar, title and a navigation button; entity
	 * must be set before this runs. In browser mode the avatar comes from the logged-in user, when
	 * initView found one, otherwise from the travel's author.
	 */
	public void initmPopupWindowView() {
		View customView = getLayoutInflater().inflate(
				R.layout.popview_item, null, false);
		popup_usericon_ImageLoadView = (ImageLoadView) customView
				.findViewById(R.id.popup_usericon_ImageLoadView);
		popup_title_TextView = (TextView) customView
				.findViewById(R.id.popup_title_TextView);
		popup_navigation_ImageButton = (ImageButton) customView
				.findViewById(R.id.popup_navigation_ImageButton);

		if (isBrowser) {
			if (userEntity != null) {
				popup_usericon_ImageLoadView.setImageUrl(userEntity.getFace(),
						mHandler);
			}
		} else {
			popup_usericon_ImageLoadView.setImageUrl(entity.getUserFace(),
					mHandler);
		}

		popup_title_TextView.setText(entity.getTitle());
		// 弹出弹窗
		popupwindow = new PopupWindow(customView,
				windowWidth, LayoutParams.WRAP_CONTENT);
		popupwindow.setAnimationStyle(R.style.AnimationFade);
		
		
		
		// 详情、地图切换
		popup_navigation_ImageButton
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The navigation button toggles the side panel; on opening it passes the
						// first visible row and its record to navigationAdapter so the panel can
						// mark the current entry.
						if (popupView.getVisibility() == View.VISIBLE) {
							popupOut();
						} else {
							// 1.获取list的firstposition
							int NavigationNowPos = detail_ListView
									.getFirstVisiblePosition();
							// 2. 获取listview 数据源 根据position获取实体
							ArrayList<RecordEntity> recordList = detailAdapter
									.getDataSource();
							RecordEntity recordEntity = recordList
									.get(NavigationNowPos);
							recordEntity.getDay();
							// 3.传入当前pos和实体至适配器中

							navigationAdapter.setNavigationNowPos(
									NavigationNowPos, recordEntity);
							// 4.刷新适配器
							navigationAdapter.notifyDataSetChanged();
							popupIn();
						}
					}
				});

		popup_usericon_ImageLoadView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goToUserHomeActivity();
					}
				});

		popupmapLinear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// First press rotates the list away by 0 to 90 degrees, closes the side panel and
				// popup bar, locks the navigation button and creates the map on first use; the
				// next press rotates the map back by 0 to -90 and unlocks the button.
				if (isFirstImage) {
					mapframlayout.setAnimationCacheEnabled(true);
					mapframlayout.setDrawingCacheEnabled(true);
					applyRotation(0, 90);
					mapframlayout.setAnimationCacheEnabled(false);
					mapframlayout.setDrawingCacheEnabled(false);
					// Flipped only after applyRotation, because applyRotation reads isFirstImage
					// to choose which view to animate and what to hand to DisplayNextView.
					isFirstImage = isFirstImage ? false : true;

					popup_map_ImageButton
							.setBackgroundResource(R.drawable.map_time_navigation);
					if (popupView.getVisibility() == View.VISIBLE) {
						popupOut();
					}
					if (popupwindow!=null&&popupwindow.isShowing()) {
						popupwindow.dismiss();
						// Undoes the 50 px top padding that showPopupWindow adds.
						detail_ListView.setPadding(0, 0, 0, 0);
					}
					popup_navigation_ImageButton.setClickable(false);
					// 地图的处理
					mapframlayout.setVisibility(View.VISIBLE);
					setUpMapIfNeeded();
				} else {
					mapframlayout.setAnimationCacheEnabled(true);
					mapframlayout.setDrawingCacheEnabled(true);
					applyRotation(0, -90);
					mapframlayout.setAnimationCacheEnabled(false);
					mapframlayout.setDrawingCacheEnabled(false);
					isFirstImage = isFirstImage ? false : true;

					popup_map_ImageButton
							.setBackgroundResource(R.drawable.map_navigation1);
					popup_navigation_ImageButton.setClickable(true);
				}
			}

		});
	}

	/**
	 * Opens the author's home while keeping this screen on the back stack, unlike the header
	 * avatar in initView, which also finishes this screen.
	 */
	private void goToUserHomeActivity() {
		Intent intent = new Intent(this, UserHomeActivity.class);
		intent.putExtra("userId", entity.getUserId());
		startActivity(intent);
	}

	/**
	 * Makes the side panel visible before animating so the slide-in is seen, and fades in the
	 * background view that closes the panel when tapped.
	 */
	private void popupIn() {
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.left_in);
		popupView.setVisibility(View.VISIBLE);
		popupView.startAnimation(animation);

		popupbgView.setVisibility(View.VISIBLE);
		popupbgView.startAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_in));
	}

	private void popupOut() {
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.right_out);
		popupView.startAnimation(animation);
		popupView.setVisibility(View.GONE);

		popupbgView.startAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_out));
		popupbgView.setVisibility(View.GONE);
	}

	/**
	 * Hides the panel and its background without animation; used after a navigation pick, while
	 * the list scroll is already running.
	 */
	private void editorGone() {
		popupView.setVisibility(View.GONE);
		popupbgView.setVisibility(View.GONE);
	}

	/**
	 * Every return to the screen faces the list again, hides the map, re-reads records so edits
	 * from other screens show, and then handles any pending record or comment jump.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		
    	isFirstImage = true;
    	detail_ListView.setVisibility(View.VISIBLE); 
    	mapframlayout.setVisibility(View.GONE);
		
		refreshFromDb();

		jumpRecord();
	}

	/**
	 * Records are ordered by row and then pos; both adapters get the same list, with the side
	 * panel receiving its type 1 or 2 subset through initNavigationData.
	 */
	private void refreshFromDb() {
		ArrayList<RecordEntity> recordList = recordDAO.query(null,
				"travelId = ? order by row asc, pos asc",
				new String[] { travelId }, null);
		detailAdapter.setDataSource(recordList);
		detailAdapter.notifyDataSetChanged();
		initNavigationData(recordList);
		navigationAdapter.notifyDataSetChanged();
	}

	/**
	 * Searches the rows linearly for recordId; on a hit it flips the ViewFlipper to child 1 and
	 * selects that row. Example: ids [a, b, c] and recordId b give position 1.
	 */
	private void jumpRecord() {
		ArrayList<RecordEntity> recordList = detailAdapter.getDataSource();

		if (recordId != null) {
			int pos = -1;
			for (int i = 0; i < recordList.size(); ++i) {
				if (recordList.get(i).getId().equals(recordId)) {
					pos = i;
					break;
				}
			}

			if (-1 != pos) {
				detail_root_ViewFlipper.setDisplayedChild(1);
				detail_ListView.setSelection(pos);

				recordId = null;
			}
		}

		if (commentId != null) {
			Intent intent = new Intent(this, TravelCommentActivity.class);
			intent.putExtra("travelId", travelId);
			intent.putExtra("commentId", commentId);
			startActivity(intent);

			commentId = null;
		}
	}

	/**
	 * Acts only when the adapter has more than one row; it moves to the next flipper child with
	 * the up animations and, if the bar is hidden, measures the status bar and shows the bar
	 * beneath it.
	 */
	private View.OnClickListener showDetaiListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (detailAdapter.getCount() > 1) {
				detail_root_ViewFlipper.setInAnimation(AnimationUtils
						.loadAnimation(getApplicationContext(), R.anim.up_in));
				detail_root_ViewFlipper
						.setOutAnimation(AnimationUtils.loadAnimation(
								getApplicationContext(), R.anim.up_out));
				detail_root_ViewFlipper.showNext();

				if (popupwindow != null && !popupwindow.isShowing()) {
					statusbarHeight=getStatusBarHeight(TravelDetailSimpleActivity.this);
					showPopupWindow();
				}

			}
		}
	};

	/**
	 * Confirming sets status to "2" and, unless state is 1, state to 2, then saves the travel; the
	 * share screen is not opened here, so the next share tap finds status "2" and goes through.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.share_toast_content);
		builder.setTitle(R.string.share_toast_title);
		builder.setPositiveButton(R.string.share_toast_OK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						entity.setStatus("2");
						if (entity.getState() != 1) {
							entity.setState(2);
						}
						travelDAO.update(entity, "id = ?",
								new String[] { entity.getId() });

						dialog.dismiss();
					}
				});

		builder.setNegativeButton(R.string.share_toast_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();

	}

	/**
	 * A travel with status "2" opens ShareActivity with its id, author name, title and cover; any
	 * other status asks for confirmation first. With no travel loaded, nothing is started.
	 */
	private View.OnClickListener shareListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (entity != null) {
				if (entity.getStatus().equals("2")) {
					Intent i = new Intent(TravelDetailSimpleActivity.this,
							ShareActivity.class);
					if (entity != null) {
						i.putExtra("travelId", entity.getId());
						i.putExtra("travelUserName", entity.getUserName());
						i.putExtra("travelTitle", entity.getTitle());
						i.putExtra("travelImg", entity.getCover());
						startActivity(i);
					}
				} else {
					dialog();
				}
			} else {
				Intent i = new Intent(TravelDetailSimpleActivity.this,
						ShareActivity.class);
				if (entity != null) {
					i.putExtra("travelId", entity.getId());
					i.putExtra("travelUserName", entity.getUserName());
					i.putExtra("travelTitle", entity.getTitle());
					i.putExtra("travelImg", entity.getCover());
					startActivity(i);
				}
			}
		}
	};

	/**
	 * Anchors the bar at the top centre, offset down by statusbarHeight, which stays 0 until
	 * showDetaiListener measures it; the list gets 50 px top padding so its first row is not
	 * covered.
	 */
	private void showPopupWindow() {
		popupwindow.showAtLocation(detail_ListView,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, statusbarHeight);
		detail_ListView.setPadding(0, 50, 0, 0);
	}

	private void initView() {
		// Tapping the dimmed background closes the side panel when it is open.
		popupbgView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupView.getVisibility() == View.VISIBLE) {
					popupOut();
				}
			}
		});
		findViewById(R.id.detail_back_ImageButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		detail_share_ImageButton.setOnClickListener(shareListener);

		findViewById(R.id.botLeftBtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		commentLinear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A travel in state 1 cannot be commented on; a guest gets dialog 0 (the same one
				// showLoginDialog opens); otherwise the comment screen opens with reply_type 1.
				if (entity.getState() == 1) {
					ToastUtil.show(getApplicationContext(),
							R.string.unsync_comment_tip);
				} else if (!preferenceDAO.isLogined()) {
					TravelDetailSimpleActivity.this.showDialog(0);
				} else {
					Intent intent = new Intent(TravelDetailSimpleActivity.this,
							TravelCommentActivity.class);
					intent.putExtra("reply_type", 1);
					intent.putExtra("travelId", entity.getId());
					startActivity(intent);
				}
			}
		});
		zanLinear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (entity.getState() == 1) {
					ToastUtil.show(getApplicationContext(),
							R.string.unsync_zan_tip);
				} else if (!preferenceDAO.isLogined()) {
					TravelDetailSimpleActivity.this.showDialog(0);
				} else {

					// The icon flips at once and the button is locked while the request runs; a
					// server result of 1 means liked (zan6) and anything else not liked (zan5). On
					// any exception the like-state and icon stay as set here and a toast shows.
					// The finally block always unlocks the button.
					if (!isZaned) {
						zanCountImageView
								.setBackgroundResource(R.drawable.zan6);
					} else {
						zanCountImageView
								.setBackgroundResource(R.drawable.zan5);
					}
					isZaned = !isZaned;

					zanLinear.setClickable(false);

					httpManager.submit(new Runnable() {

						@Override
						public void run() {
							try {
								final int ret = service.invokeZan(
										preferenceDAO.getSessionId(), travelId,
										"");
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										if (ret == 1) {
											zanCountImageView
													.setBackgroundResource(R.drawable.zan6);
											isZaned = true;
										} else {
											zanCountImageView
													.setBackgroundResource(R.drawable.zan5);
											isZaned = false;
										}
									}
								});
							} catch (Exception e) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(
												TravelDetailSimpleActivity.this,
												R.string.network_bad,
												Toast.LENGTH_SHORT).show();
									}
								});
							} finally {
								zanLinear.setClickable(true);
							}
						}
					});
				}
			}
		});
		shareLinear.setOnClickListener(shareListener);

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		final int windowWidth = wm.getDefaultDisplay().getWidth();
		// The cover's height is the display width minus 20 dp, and a 400 by 400 image in mode "f"
		// is requested through ImageUtils, with a placeholder until it loads.
		final int width = 400;
		final int height = 400;
		detail_cover_ImageView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, windowWidth
						- DensityUtil.dip2px(this, 20)));
		detail_cover_ImageView.setImageResource(R.drawable.home_list_image_bg);

		String imageUrl = ImageUtils.converImageUrl(width, height, "f",
				entity.getCover());
		detail_cover_ImageView.setImageUrl(imageUrl, mHandler);

		detail_title_TextView.setText(entity.getTitle());
		detail_usericon_ImageLoadView.setImageUrl(entity.getUserFace(),
				mHandler);
		detail_usericon_ImageLoadView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								TravelDetailSimpleActivity.this,
								UserHomeActivity.class);
						intent.putExtra("userId", entity.getUserId());
						startActivity(intent);
						// Finishes this screen after opening the author's home, so returning does
						// not come back here.
						finish();
					}
				});
		String authorTimeCountText = "";

		String authorString = null;
		// In browser mode the author line shows the logged-in user's name and sets userEntity,
		// which initmPopupWindowView later uses for the popup avatar; a missing user leaves the
		// name empty.
		if (isBrowser) {
			userEntity = userDAO.getOne(null, "id = ?",
					new String[] { preferenceDAO.getLoginUserId() });
			if (userEntity != null) {
				authorString = userEntity.getName();
			}
		} else {
			authorString = entity.getUserName();
		}

		// cTime is stored in seconds and multiplied by 1000 for the formatter, e.g. "60" becomes
		// 60000 ms; the day and photo counts follow in square brackets with their unit characters.
		authorTimeCountText = new StringBuffer()
				.append(authorString == null ? "" : authorString)
				.append("  ")
				.append(StringUtils.convertSecondsToYYMMDDString(Long.valueOf(
						entity.getcTime()).longValue() * 1000L))
				.append("  ").append("[").append(entity.getDayCount())
				.append("天").append(entity.getPhotoCount()).append("图]")
				.toString();
		detail_author_time_count_TextView.setText(authorTimeCountText);

		String browserZanComment = new StringBuffer().append("浏览 ")
				.append(entity.getReadCount()).append("  ").append("称赞 ")
				.append(entity.getRecommendCount()).append("  ").append("评论 ")
				.append(entity.getCommentCount()).append("  ").toString();
		detail_browser_comment_zan_TextView.setText(browserZanComment);

		detail_cover_ImageView.setOnClickListener(showDetaiListener);
		detail_show_ImageButton.setOnClickListener(showDetaiListener);
		// A row tap opens BrowserActivity at that row's index within this travel.
		detail_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				Intent intent = new Intent(TravelDetailSimpleActivity.this,
						BrowserActivity.class);
				intent.putExtra("travelId", entity.getId());
				intent.putExtra("index", position);
				startActivity(intent);
			}
		});
		// Direction is measured from the touch-down point: dragging down shows the bar and
		// dragging up hides it and removes the padding. Returning false leaves scrolling and item
		// clicks to the list.
		detail_ListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int currentAction = event.getAction();
				switch (currentAction) {
				case MotionEvent.ACTION_DOWN:
					scrollLast = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					scrollNow = event.getY();
					if (scrollNow > scrollLast) {
						if (popupwindow != null && !popupwindow.isShowing()) {
							showPopupWindow();
						}
					} else if (scrollNow < scrollLast) {
						if (popupwindow != null && popupwindow.isShowing()) {
							popupwindow.dismiss();
							detail_ListView.setPadding(0, 0, 0, 0);
						}
					}
					break;

				default:
					break;
				}
				return false;
			}
		});

		zanCountTextView.setText(entity.getRecommendCount());
		commentCountTextView.setText(entity.getCommentCount());
		
	}

	/**
	 * Only travels in a state other than 1, whose id lacks the "local_" prefix and that are not in
	 * browser mode are refreshed from the network. The loading dialog appears only when at most
	 * one row is already cached; any exception from show or dismiss is ignored.
	 */
	private void initData() {
		if (entity.getState() != 1
				&& !entity.getId().startsWith("local_") && !isBrowser) {
			if (detailAdapter.getCount() <= 1) {
				try {
					loadingDialog.show();
				} catch (Exception e) {
				}
			}

			httpManager.submit(new Runnable() {

				@Override
				public void run() {
					try {
						final ArrayList<RecordEntity> recordList = service
								.invokeRecords(preferenceDAO.getSessionId(),
										entity.getId(), "1");

						// An empty reply changes nothing, so cached rows stay on screen; a
						// non-empty one is stored, then on the main thread it replaces both
						// adapters' data, runs initMap and retries the pending jump.
						if (recordList.size() > 0) {
							recordDAO.insert(recordList);

							mHandler.post(new Runnable() {

								@Override
								public void run() {
									detailAdapter.setDataSource(recordList);
									initNavigationData(recordList);
									detailAdapter.notifyDataSetChanged();
									navigationAdapter.notifyDataSetChanged();
									// initMap rebuilds nothing when it already built its marker
									// lists from cached rows, because of its guard on both lists
									// being empty.
									initMap();
									jumpRecord();
								}
							});
						}
					} catch (ServiceException e) {
						e.printStackTrace();

						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(TravelDetailSimpleActivity.this,
										R.string.network_bad, Toast.LENGTH_SHORT)
										.show();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							loadingDialog.dismiss();
						} catch (Exception e) {
						}
					}
				}

			});
		}
	}

	/**
	 * Clears and refills the filtered list in place, keeping records of type 1 or 2. Example:
	 * types [1, 3, 2] give two panel entries that map back to list rows 0 and 2.
	 */
	private void initNavigationData(ArrayList<RecordEntity> recordList) {
		if (RecordnavigationList != null) {
			RecordnavigationList.clear();
		}
		navigationList = recordList;
		for (int i = 0; i < recordList.size(); i++) {
			RecordEntity recordEntity = recordList.get(i);
			int recordType = recordEntity.getRecordType();
			if (recordType == 1) {
				RecordnavigationList.add(recordEntity);
			}
			if (recordType == 2) {
				RecordnavigationList.add(recordEntity);
			}
		}
		navigationAdapter.setDataSource(RecordnavigationList);

	}

	private void initNavigationview() {
		navigationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Looks the picked record up by id in the full list to get its row in
				// detail_ListView.
				RecordEntity entity = RecordnavigationList.get(position);
				String recordIDString = entity.getId();
				if (recordIDString != null) {
					int pos = -1;
					for (int i = 0; i < navigationList.size(); ++i) {
						if (navigationList.get(i).getId()
								.equals(recordIDString)) {
							pos = i;
							scrollPosition = pos;
							break;
						}
					}

					if (-1 != pos) {
						first = detail_ListView.getFirstVisiblePosition();
						// Step size is the row gap divided by stepCount. Example: first visible
						// row 2 and target 27 give 25 / 5 = 5, so four posts select row 7 and the
						// last selects row 27, each 20 ms apart.
						final int Firsttep = Math.abs(first - scrollPosition)
								/ stepCount;
						new Thread(new Runnable() {

							@Override
							public void run() {
								for (int i = 0; i < stepCount; i++) {
									if (i != stepCount - 1) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												detail_ListView
														.setSelection(first
																+ Firsttep);
											}
										});
									} else {
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												detail_ListView
														.setSelection(scrollPosition);
											}
										});
									}
									try {
										Thread.sleep(20);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							}
						}).start();
						editorGone();
					}
				}

			}

		});
	}

	/**
	 * Fetches the travel, stores it, and runs the init chain on the main thread; refreshFromDb and
	 * initMap are left out here, and initData's successful load later fills the list and calls
	 * initMap. A ServiceException shows the travel_bad toast and any other error the network_bad
	 * toast, and both close the screen.
	 */
	private void initTravel() {
		loadingDialog.show();
		httpManager.submit(new Runnable() {

			@Override
			public void run() {
				try {
					entity = service.invokeTravel(travelId);

					travelDAO.insert(entity);

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							initView();
							initData();
							initNavigationview();
							initmPopupWindowView();
						}
					});
				} catch (ServiceException e) {
					System.out.print(e.getMessage());
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(TravelDetailSimpleActivity.this,
									R.string.travel_bad, Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(TravelDetailSimpleActivity.this,
									R.string.network_bad, Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					});
				} finally {
					try {
						loadingDialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * For a track path starting with "/Public", reads the whole downloaded file when present, or
	 * else reads it on a background thread, and splits the text on spaces into poinStrings.
	 * initMap splits each entry on commas and compares field 3 with a time in seconds. Any
	 * exception in the outer block is ignored.
	 */
	private void getTrackText() {
		try {
			String traString = entity.getTrack();

			if (traString.startsWith("/Public")) {
				final FileDownLoader downloader = new FileDownLoader();

				if (FileDownLoader.checkIsDownLoaded(traString)) {
					String localpath = downloader
							.converPartUrl2LocalPath(traString);
					FileInputStream fin = new FileInputStream(localpath);
					final int length = fin.available();
					byte[] buffer = new byte[length];
					fin.read(buffer);
					res = EncodingUtils.getString(buffer, "UTF-8");
					poinStrings = res.split(" ");
					pointArrayList.add(res.split(" ").toString());
					fin.close();
				} else {
					// 本地没有的情况下 开启后台下载程序
					final String trackUrl = downloader
							.converPartUrl2AllUrl(traString, 2);// 格式转

					new Thread(new Runnable() {

						@Override
						public void run() {
							try {

								downloader.downLoadFileOnBackgruand(trackUrl, 2);
								FileInputStream Fin = new FileInputStream(
										trackUrl);
								int length = Fin.available();
								byte[] buffer = new byte[length];
								Fin.read(buffer);

								res = EncodingUtils.getString(buffer, "UTF-8");
								poinStrings = res.split(" ");
								pointArrayList.add(res.split(" ").toString());
								Fin.close();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}).start();

				}
				downloader.downLoadFileOnBackgruand(traString, 2);
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Pivots a 500 ms accelerating 3D turn around the list's centre and keeps the end state; the
	 * list is animated while isFirstImage is true and the map frame otherwise, and DisplayNextView
	 * gets the same flag and both views.
	 */
	private void applyRotation(float start, float end) {
		// Find the center of the container
		final float centerX = detail_ListView.getWidth() / 2.0f;
		final float centerY = detail_ListView.getHeight() / 2.0f;
		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Flip3dAnimation rotation = new Flip3dAnimation(start, end,
				centerX, centerY);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(isFirstImage,
				detail_ListView, mapframlayout));

		if (isFirstImage) {
			detail_ListView.startAnimation(rotation);
		} else {
			mapframlayout.startAnimation(rotation);
		}

	}

	String[] poinStrings;

	private void initMap() {
		// Builds the stops only once; later calls return without work while either list is
		// non-empty.
		if (markerOptions.size() <= 0 && markerArrayList.size() <= 0) {

			// 取出所有Record信息
			RecordList = recordDAO.query(null,
					"travelId = ? order by row asc, pos asc",
					new String[] { travelId }, null);
			placephotoArrayList.clear();
			int t = 0;
			for (int i = 0; i < RecordList.size(); i++) {
				if (RecordList.get(i).getType().equals("place")) {
					double lat = Double.parseDouble(RecordList.get(i).getLat());
					double lng = Double.parseDouble(RecordList.get(i).getLng());
					// A latitude or longitude within 0.01 of zero is treated as having no
					// location, so that record gets no stop.
					if (Math.abs(lat) < 0.01 || Math.abs(lng) < 0.01)
						continue;
					placeName = RecordList.get(i).getPlaceName();
					MarkerOptions mark = new MarkerOptions();
					LatLng point = new LatLng(lat, lng);
					mark.position(point);
					mark.icon(BitmapDescriptorFactory.fromResource(R.drawable.ditu));
					markerArrayList.add(mark);
					photoArrayList.add(noPic);
					positionArrayList.add(i);
					ifHasPic = true;

					// 找位置
					String dayString = RecordList.get(i).getDay();
					long timeyy = StringUtils
							.convertYYMMDDtoSeconds(dayString);
					long timehh = 86400;
					long time = timeyy + timehh;

					if (poinStrings != null) {
						for (int j = t; j < poinStrings.length - 1; j++) {
							String[] timepoint = poinStrings[j].split(",");
							String[] timepoint2 = poinStrings[j + 1]
									.split(",");
							if (j == 0) {
								if (time < Long.parseLong(timepoint[3])) {
									markerOptions.add(j, mark);
									mark.visible(true);
									break;
								}
							}
							if (time >= Long.parseLong(timepoint[3])
									&& time < Long.parseLong(timepoint2[3])) {
								markerOptions.add(j + 1, mark);
								t = j;
								break;
							}
						}
					}

					// 找对应位置的图片记录
					if (i + 1 < RecordList.size()
							&& RecordList.get(i + 1).getType()
									.equals("photo")) {
						placephotoArrayList.add(String.valueOf(i + 1));
					}
				} else if (RecordList.get(i).getType().equals("photo")) {
					String placeNameString = RecordList.get(i).getPlaceName();
					// The first photo with the current place name takes over the stop's noPic
					// slot; later photos of that place are ignored until a new stop starts.
					// Example: place A, photo A p1, photo A p2, photo B p3 give stops [A, B],
					// pictures [p1, p3] and record indices [0, 3].
					if (TextUtils.equals(placeNameString, placeName) && ifHasPic) {
						String picString = RecordList.get(i).getPic();
						if (photoArrayList.size() > 0) {
							photoArrayList.remove(photoArrayList.size() - 1);
						}
						photoArrayList.add(picString);
						ifHasPic = false;
					} else if (!TextUtils.equals(placeNameString, placeName)) {
						double lat = Double.parseDouble(RecordList.get(i)
								.getLat());
						double lng = Double.parseDouble(RecordList.get(i)
								.getLng());
						if (Math.abs(lat) < 0.01 || Math.abs(lng) < 0.01)
							continue;
						placeName = placeNameString;
						MarkerOptions mark = new MarkerOptions();
						LatLng point = new LatLng(lat, lng);
						mark.position(point);
						mark.icon(BitmapDescriptorFactory.fromResource(R.drawable.ditu));
						markerArrayList.add(mark);
						String picString = RecordList.get(i).getPic();
						photoArrayList.add(picString);
						positionArrayList.add(i);
						ifHasPic = true;

						// 找位置
						String dayString = RecordList.get(i).getDay();
						long timeyy = StringUtils
								.convertYYMMDDtoSeconds(dayString);
						long timehh = 86400;
						long time = timeyy + timehh;
						if (poinStrings != null) {
							for (int j = t; j < poinStrings.length - 1; j++) {
								String[] timepoint = poinStrings[j].split(",");
								String[] timepoint2 = poinStrings[j + 1]
										.split(",");
								if (j == 0) {
									if (time < Long.parseLong(timepoint[3])) {
										markerOptions.add(j, mark);
										mark.visible(true);
										break;
									}
								}
								if (time >= Long.parseLong(timepoint[3])
										&& time < Long
												.parseLong(timepoint2[3])) {
									markerOptions.add(j + 1, mark);
									t = j;
									break;
								}
							}
						}

					}

				}
			}
			// The map toggle appears only when at least one stop was found.
			if (markerArrayList.size() > 0) {
				popup_map_ImageButton.setVisibility(View.VISIBLE);
				popupmapLinear.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Clears the map and markerList, adds every marker and joins them in list order with one line.
	 * Markers within 50 degrees of the average latitude and longitude are added to the shared
	 * bounds, and the camera animates to fit them only when needBounds is set.
	 */
	private void addAllMarkToMap(ArrayList<MarkerOptions> marks, boolean needBounds) {
		markerList.clear();
		aMap.clear();
		PolylineOptions line = new PolylineOptions();
		double aveLat = 0;
		double aveLng = 0;
		for (int i = 0; i < marks.size(); i++) {
			Marker marker = aMap.addMarker(marks.get(i));
			line.add(marker.getPosition());
			markerList.add(marker);
			aveLat += marker.getPosition().latitude;
			aveLng += marker.getPosition().longitude;
		}
		if (marks.size() > 0) {
			boolean isBounds = false;
			aveLat /= marks.size();
			aveLng /= marks.size();
			for (int i = 0; i < marks.size(); i++) {
				LatLng latLng = marks.get(i).getPosition();
				// Example: longitudes 100, 102 and 104 average 102, all within 50, so all three
				// points enter the bounds.
				if (Math.abs(latLng.latitude - aveLat) < 50
						&& Math.abs(latLng.longitude - aveLng) < 50) {
					bounds.include(latLng);
					isBounds = true;
				}
			}
			line.color(Color.parseColor("#00caf2")).width(10);
			aMap.addPolyline(line);
			if (isBounds && needBounds) {
				LatLngBounds latlngbounds = bounds.build();
				aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
						latlngbounds, 0));
			}
		}
	}

	/**
	 * Takes the map from the view on first use only; setupMap then hides the zoom controls and
	 * compass and calls refreshMap once the map has loaded, which draws all stops.
	 */
	private void setUpMapIfNeeded() {
		if (aMap == null) {
			aMap = mapView.getMap();
			setupMap();
		}
	}

	private void setupMap() {
		aMap.getMaxZoomLevel();
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setCompassEnabled(false); // 指南针隐藏
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

			@Override
			public void onCameraChangeFinish(CameraPosition arg0) {
				aMap.getProjection();
			}

			@Override
			public void onCameraChange(CameraPosition arg0) {
			}
		});
		aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {

			@Override
			public void onMapLoaded() {
				refreshMap();
			}
		});
	}

	/**
	 * Same formula as PointsOfDistance with b always negative, so it returns the same as
	 * PointsOfDistance(S, LAT1, LNG1, LAT, false) whatever positive is.
	 */
	public static double PointsOfDistance2(double S, double LAT1, double LNG1,
			double LAT, boolean positive) {
		double LNG = 0.0;
		double S2 = Math.sin(S / (2 * EARTH_RADIUS));
		double LAT1Rad = rad(LAT1);
		double LATRad = rad(LAT);
		double dLATRad = LAT1Rad - LATRad;
		double b = -2 * Math.asin(Math.sqrt((Math.pow(S2, 2)
				- Math.pow(Math.sin(dLATRad / 2), 2))
				/ (Math.cos(LAT1Rad) * Math.cos(LATRad))));
		LNG = 180 * ((LNG1 * Math.PI / 180) - b) / Math.PI;
		return LNG;
	}

	// 已知一点坐标 和距离 求另一点坐标 返回经度
	public static double PointsOfDistance(double S, double LAT1, double LNG1,
			double LAT, boolean positive) {
		double LNG = 0.0;
		double S2 = Math.sin(S / (2 * EARTH_RADIUS));
		double LAT1Rad = rad(LAT1);
		double LATRad = rad(LAT);
		double dLATRad = LAT1Rad - LATRad;

		double b;
		if (positive)
			b = 2
					* Math.asin(Math.sqrt((Math.pow(S2, 2)
							- Math.pow(Math.sin(dLATRad / 2), 2))
							/ (Math.cos(LAT1Rad) * Math.cos(LATRad))));
		else
			b = -2
					* Math.asin(Math.sqrt((Math.pow(S2, 2)
							- Math.pow(Math.sin(dLATRad / 2), 2))
							/ (Math.cos(LAT1Rad) * Math.cos(LATRad))));

		LNG = 180 * ((LNG1 * Math.PI / 180) - b) / Math.PI;
		return LNG;
	}

	/**
	 * 计算两经纬度之间的距离（米）
	 */
	public static double DistanceOfTwoPoints(double LAT1, double LNG1,
			double LAT2, double LNG2) {
		double radLat1 = rad(LAT1);
		double radLat2 = rad(LAT2);
		double a = radLat1 - radLat2;
		double b = rad(LNG1) - rad(LNG2);

		double s = 2 * Math.asin(Math
				.sqrt(Math.pow(Math.sin(a / 2), 2)
						+ Math.cos(radLat1)
						* Math.cos(radLat2)
						* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		return s;
	}

	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	// 对于当前段的正负 保存
	private boolean getPositive(LatLng from_lat, LatLng to_lat, int n, double S) {
		// 返回对应两点的正负 前提是获除去当前经纬度影响
		// (y-y1)/(y-y2) = (x-x1)/(x-x2)
		double sub_y = to_lat.longitude - from_lat.longitude;
		boolean positive = true;
		double lat = from_lat.latitude;
		double lng = from_lat.longitude;
		double sub_x = (to_lat.latitude - from_lat.latitude) / n;
		double x = from_lat.latitude + sub_x;
		double y = PointsOfDistance(S, lat, lng, x, positive);
		if (sub_y > 0) {
			if ((y - to_lat.longitude) < 0) {
				positive = false;
			} else {
				positive = true;
			}
		}
		return positive;
	}

	/**
	 * Fits the camera to segment indexposition to indexposition + 1 of markerOptions with 20 px
	 * padding; both indices must exist. On a worker thread, if those ends equal stops markWhere
	 * and markWhere + 1 (with markWhere at least 1), it draws 15 pieces 300 ms apart and shows the
	 * stop.
	 */
	private void DrawLinePosition() {
		LatLng from = markerOptions.get(indexposition).getPosition();
		LatLng to = markerOptions.get(indexposition + 1).getPosition();
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		bounds.include(from);
		bounds.include(to);
		LatLngBounds latlngbounds = bounds.build();
		aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latlngbounds, 20));
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (isPlaying) {
					double x;
					double y;
					// 获取两个位置的markwhere;
					int n = 15;
					LatLng from_lat = markerOptions.get(indexposition)
							.getPosition();
					LatLng to_lat = markerOptions.get(indexposition + 1)
							.getPosition();

					double s = DistanceOfTwoPoints(to_lat.latitude,
							to_lat.longitude, from_lat.latitude,
							from_lat.longitude);
					double S = s / n;
					double sub_x = (to_lat.latitude - from_lat.latitude) / n;
					boolean positive = getPositive(from_lat, to_lat, n, S);
					latlan_from = from_lat;
					if (markWhere >= 1
							&& markerOptions.get(indexposition).getPosition()
									.equals(markerArrayList.get(markWhere)
											.getPosition())
							&& markerOptions.get(indexposition + 1)
									.getPosition()
									.equals(markerArrayList.get(
											markWhere + 1).getPosition())) {// 当前就摆在两点之间！

						for (int i = 1; i <= n; i++) {
							if (!isPlaying)
								break;

							double lat1 = latlan_from.latitude;
							double lng1 = latlan_from.longitude;
							x = (latlan_from.latitude + sub_x);
							y = PointsOfDistance(S, lat1, lng1, x, positive);
							final LatLng temp_lat = new LatLng(x, y);
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									if (aMap != null && latlan_from != null
											&& isPlaying) {
										aMap.addPolyline(
												new PolylineOptions().add(
														latlan_from,
														temp_lat))
												.setColor(0xffff0000);
										latlan_from = temp_lat;
									}

								}
							});

							Log.i("map", String.valueOf(i)
									+ temp_lat.toString());

							try {
								Thread.sleep(300);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (isPlaying) {
							isDraw = true;
							showPic();
							hidePicDelay();
						}
						return;
					}
					// 沿轨迹点逐段画
					latlan_from = markerOptions.get(indexposition)
							.getPosition();
					for (int j = indexposition + 1; j < markerOptions
							.size() - 1; j++) {
						final LatLng temp_lat = markerOptions.get(j)
								.getPosition();
						if (markWhere >= 1
								&& markerOptions.get(j).getPosition()
										.equals(markerArrayList.get(
												markWhere + 1).getPosition())) {
							if (isPlaying) {
								isDraw = true;
								showPic();
								hidePicDelay();
							}
						} else if (!(Math.abs(temp_lat.latitude
								- latlan_from.latitude) > 10 || Math
								.abs(temp_lat.longitude
										- latlan_from.longitude) > 10)) {

							mHandler.post(new Runnable() {

								@Override
								public void run() {
									if (aMap != null && latlan_from != null
											&& isPlaying) {
										aMap.addPolyline(
												new PolylineOptions().add(
														latlan_from,
														temp_lat))
												.setColor(0xffff0000);
										latlan_from = temp_lat;
									}
								}
							});
							// 画完休息一下
							if (j % 20 == 0)
								try {
									Thread.sleep(200);
								} catch (Exception e) {
									e.printStackTrace();
								}
						} else {
							// 相距较远的两点分段画线
							double sub_x2 = (temp_lat.latitude - latlan_from.latitude)
									/ n;
							for (int i = 1; i <= n; i++) {
								if (!isPlaying)
									break;
								double lat1 = latlan_from.latitude;
								double lng1 = latlan_from.longitude;
								x = (latlan_from.latitude + sub_x2);
								y = PointsOfDistance(S, lat1, lng1, x,
										positive);
								final LatLng temp_lat2 = new LatLng(x, y);
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										if (aMap != null && latlan_from != null
												&& isPlaying) {
											aMap.addPolyline(
													new PolylineOptions().add(
															latlan_from,
															temp_lat2))
													.setColor(0xffff0000);
											latlan_from = temp_lat2;
										}
									}
								});
								Log.i("map", String.valueOf(i)
										+ temp_lat.toString());
								try {
									Thread.sleep(300);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Animates the stop-to-stop line used when there is no track: 10 pieces 300 ms apart, about 3
	 * s. Each piece adds a tenth of the latitude gap and takes its longitude from PointsOfDistance
	 * with a tenth of the distance. Example: stops 1 degree apart on the equator give S of about
	 * 11132 m and 0.1 degree per piece.
	 */
	private void drawLine() {
		LatLng from = markerArrayList.get(markWhere).getPosition();
		LatLng to = markerArrayList.get(markWhere + 1).getPosition();
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		bounds.include(from);
		bounds.include(to);
		LatLngBounds latlngbounds = bounds.build();
		aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latlngbounds, 20));
		new Thread(new Runnable() {

			@Override
			public void run() {

				if (isPlaying) {
					double x;
					double y;
					// 获取两个位置
					int n = 10;
					LatLng from_lat = markerArrayList.get(markWhere)
							.getPosition();
					LatLng to_lat = markerArrayList.get(markWhere + 1)
							.getPosition();
					latlan_from = from_lat;
					// 获取两点的距离
					double s = DistanceOfTwoPoints(to_lat.latitude,
							to_lat.longitude, from_lat.latitude,
							from_lat.longitude);
					// 每段距离
					double S = s / n;
					// 步长
					double sub_x = (to_lat.latitude - from_lat.latitude) / n;

					// 两个点不是画横线竖线，因此需要计算出每个点的关系,算法为(y-y1)/(y-y2) = (x-x1)/(x-x2)
					// 对于当前段的正负保存
					boolean positive = getPositive(from_lat, to_lat, n, S);
					latlan_from = from_lat;
					for (int i = 1; i <= n; i++) {
						if (!isPlaying)
							break;
						double lat1 = latlan_from.latitude;
						double lng1 = latlan_from.longitude;
						x = (latlan_from.latitude + sub_x);
						y = PointsOfDistance(S, lat1, lng1, x, positive);
						final LatLng temp_lat = new LatLng(x, y);
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (aMap != null && latlan_from != null
										&& isPlaying) {
									aMap.addPolyline(
											new PolylineOptions()
													.add(latlan_from, temp_lat)
													.color(0xffff0000)
													.width(10));
									latlan_from = temp_lat;
								}
							}
						});
						Log.i("drawLine", String.valueOf(i)
								+ temp_lat.toString());
						try {
							Thread.sleep(300);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Only a finished, unpaused segment advances markWhere and shows that stop,
					// whose hidePicDelay then chains the next segment.
					if (isPlaying) {
						Log.i("drawLine", "markwhere++:" + markWhere);
						markWhere++;
						isDraw = true;
						showPic();
						hidePicDelay();
					}
				} else {
					return;
				}
			}
		}).start();
	}

	/**
	 * Draws along the track markers when there are no stops: from indexposition + 1 to the end,
	 * near points are joined directly and gaps over 10 degrees are split into 15 pieces with their
	 * own distance and direction. It neither shows stop panels nor moves the camera.
	 */
	private void DrawLineTrack() {
		LatLng from = markerOptions.get(indexposition).getPosition();
		LatLng to = markerOptions.get(indexposition + 1).getPosition();
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		bounds.include(from);
		bounds.include(to);
		LatLngBounds latlngbounds = bounds.build();
		latlan_from = from;
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (int j = indexposition + 1; j < markerOptions.size(); j++) {
					double x;
					double y;
					final LatLng temp_lat = markerOptions.get(j).getPosition();
					if (!(Math.abs(temp_lat.latitude - latlan_from.latitude) > 10 || Math
							.abs(temp_lat.longitude - latlan_from.longitude) > 10)) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (aMap != null && latlan_from != null
										&& isPlaying) {
									aMap.addPolyline(
											new PolylineOptions().add(
													latlan_from, temp_lat))
											.setColor(0xffff0000);
									latlan_from = temp_lat;
								}
							}
						});
						// 画完休息一下
						if (j % 20 == 0)
							try {
								Thread.sleep(200);
							} catch (Exception e) {
								e.printStackTrace();
							}
						continue;
					}
					// 相距较远的两点分段画线
					int n = 15;
					LatLng from_lat2 = latlan_from;
					LatLng to_lat2 = temp_lat;
					// 获取两点的距离
					double s2 = DistanceOfTwoPoints(to_lat2.latitude,
							to_lat2.longitude, from_lat2.latitude,
							from_lat2.longitude);
					double S2 = s2 / n;

					// 步长
					double sub_x2 = (temp_lat.latitude - latlan_from.latitude)
							/ n;
					// 两个点不是画横线竖线，因此需要计算出每个点的关系,算法为(y-y1)/(y-y2) = (x-x1)/(x-x2)
					// 对于当前段的正负保存
					boolean positive2 = getPositive(from_lat2, to_lat2, n, S2);
					// 画线
					for (int i = 1; i <= n; i++) {
						if (!isPlaying)
							break;
						double lat1 = latlan_from.latitude;
						double lng1 = latlan_from.longitude;
						x = (latlan_from.latitude + sub_x2);
						y = PointsOfDistance(S2, lat1, lng1, x, positive2);
						final LatLng temp_lat2 = new LatLng(x, y);
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (aMap != null && latlan_from != null
										&& isPlaying) {
									aMap.addPolyline(
											new PolylineOptions().add(
													latlan_from, temp_lat2))
											.setColor(0xffff0000);
									latlan_from = temp_lat2;
								}
							}
						});
						Log.i("map", String.valueOf(i) + temp_lat.toString());
						try {
							Thread.sleep(300);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	// 显示对应的文字
	private void showPic() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (!photoArrayList.get(markWhere).equals(noPic)) {
						String photoUrl = photoArrayList.get(markWhere);
						iv_lineIMG.setImageUrl(ImageUtils.converImageUrl(720,
								2000, "f", photoUrl), mHandler);
						iv_lineIMG.setVisibility(View.VISIBLE);
					}
					int recordindex = positionArrayList.get(markWhere);
					String placeNameString = RecordList.get(recordindex)
							.getPlaceName();
					String contenString = RecordList.get(recordindex).getInfo();
					String timString = RecordList.get(recordindex).getDay();
					int placeEvaluate = Integer.valueOf(RecordList.get(
							recordindex).getEvaluate());

					if (placeNameString != null) {
						tv_placename.setText(placeNameString);
						tv_placename.setVisibility(View.VISIBLE);
					} else {
						tv_placename.setVisibility(View.GONE);
					}
					if (contenString != null) {
						tv_info.setText(contenString);
						tv_info.setVisibility(View.VISIBLE);
					} else {
						tv_info.setVisibility(View.GONE);
					}
					if (timString != null) {
						tv_time.setText(timString);
						tv_time.setVisibility(View.VISIBLE);
					} else {
						tv_time.setVisibility(View.GONE);
					}
					if (placeEvaluate > 0) {
						tv_placeStarView.setVisibility(View.VISIBLE);
						tv_placeStarView.setevaluate(placeEvaluate);
					} else {
						tv_placeStarView.setVisibility(View.GONE);
					}

					ll_showinfo.setVisibility(View.VISIBLE);
					isShowPic = true;
				} catch (Exception e) {
				}
			}
		});

	}

	// 延时隐藏
	private void hidePicDelay() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(2000);
					if (isPlaying && isDraw) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								ll_showinfo.setVisibility(View.GONE);

								if (indexposition < markerOptions.size() - 1) {
									indexposition = indexposition + 1;
								}

								if (markWhere < markerArrayList.size() - 1) {
									// 画下一条线
									if (isPlaying && isDraw) {
										if (!markerOptions.isEmpty()
												&& markerOptions.size() != 0) {
											if (!markerArrayList.isEmpty()
													&& markerArrayList.size() != 0) {
												DrawLinePosition();
											}

										} else {
											drawLine();
										}
										isDraw = true;
									}
									isShowPic = false;
								} else {
									if (isPlaying) {
										if (!markerOptions.isEmpty()
												&& markerOptions.size() != 0) {
											if (!markerArrayList.isEmpty()
													&& markerArrayList.size() != 0) {
												DrawLinePosition();
											} else {
												DrawLineTrack();
											}
										} else {
											refreshMap();
										}
									}
								}
							}
						});
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	private void hidePic() {
		ll_showinfo.setVisibility(View.GONE);
	}

	/**
	 * Returns playback to idle at stop 0: hides the panel, redraws all stops with the camera
	 * fitted, and shows the play icon so the next press starts from the beginning.
	 */
	private void refreshMap() {
		hidePic();
		aMap.clear();
		isPlaying = false;
		isfirst = true;
		markWhere = 0;
		addAllMarkToMap(markerArrayList, true);
		cb_play.setImageResource(R.drawable.map_play);
		
	}

	/**
	 * Handles the map's previous, play/pause and next buttons by view id; previous and next jump
	 * one stop through goToPoint.
	 */
	public void btnOnclick(View v) {
		switch (v.getId()) {
		case R.id.map_pre:
			goToPoint(markWhere - 1);
			break;
		case R.id.map_pause:
			if (!isPlaying) {
				// 开始
				hidePic();
				cb_play.setImageResource(R.drawable.map_pause);
				// The first play starts at stop 0. Without stops it draws the track from index 0;
				// with stops it sets indexposition to -1 and shows stop 0, and hidePicDelay raises
				// indexposition to 0 before drawing the first segment.
				if (isfirst) {
					isDraw = true;
					markWhere = 0;
					if (markerArrayList.isEmpty() || markerArrayList.size() == 0) {
						indexposition = 0;
						DrawLineTrack();
					} else {
						indexposition = -1;
						showPic();
						hidePicDelay();
					}
					isfirst = false;
				} else {
					// Resuming after a pause or jump draws on from the current indices with the
					// same choice as hidePicDelay; any exception is ignored.
					if (isShowPic) {
						hidePic();
					}
					try {
						if (indexposition < 0) {// 说明有图片却没画线 第一次画线
							indexposition = indexposition + 1;
						}

						if (!markerOptions.isEmpty()
								&& markerOptions.size() != 0) {
							if (!markerArrayList.isEmpty()
									&& markerArrayList.size() != 0) {
								DrawLinePosition();

							} else {
								DrawLineTrack();
							}
						} else {
							// 画下一条线
							drawLine();
						}
					} catch (Exception e) {
					}
				}
				isPlaying = true;
			} else {
				// 暂停 暂停时 显示当前
				hidePic();
				// Pausing clears isDraw so the waiting hidePicDelay does nothing, then goToPoint
				// stops playback and redraws up to the current stop.
				isDraw = false;
				goToPoint(markWhere);
			}
			break;
		case R.id.map_next:
			goToPoint(markWhere + 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing until initMap has loaded RecordList with at least one record. A stop index from
	 * 0 to the last stop stops playback, redraws the markers (track markers when present) without
	 * moving the camera, draws the red line up to that stop and shows its panel; any other index
	 * resets through refreshMap.
	 */
	private void goToPoint(int where) {
		Log.i("goToPoint", String.valueOf(where));
		if (RecordList != null) {
			if (RecordList.size() >= 1) {
				if (where <= markerArrayList.size() - 1 && where >= 0) {
					isPlaying = false;
					isfirst = false;

					aMap.clear();
					if (markerOptions.isEmpty()) {
						addAllMarkToMap(markerArrayList, false);
					} else {
						addAllMarkToMap(markerOptions, false);
					}
					if (where > 0 && where < markerArrayList.size()) {
						drawToPoint(where);
					}

					markWhere = where;
					cb_play.setImageResource(R.drawable.map_play);
					showPic();
				} else {
					refreshMap();
				}
			}
		}
	}

	/**
	 * Draws one red line through stops 0 to index and sets indexposition to the stop count minus
	 * index minus 1. Example: 5 stops and index 1 give indexposition 3.
	 */
	private void drawToPoint(int index) {
		PolylineOptions line = new PolylineOptions();
		for (int i = 0; i <= index; i++) {
			LatLng temp = markerArrayList.get(i).getPosition();
			line.add(temp);
		}
		line.color(0xffff0000).width(10);
		aMap.addPolyline(line);
		indexposition = markerArrayList.size() - index - 1;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses the bar when the screen stops and removes the 50 px list padding that went
		// with it.
		if (popupwindow != null && popupwindow.isShowing()) {
			popupwindow.dismiss();
			detail_ListView.setPadding(0, 0, 0, 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Opens dialog 0, the same dialog the comment and like buttons show to a user who is not
	 * logged in.
	 */
	public void showLoginDialog() {
		showDialog(0);
	}

}
