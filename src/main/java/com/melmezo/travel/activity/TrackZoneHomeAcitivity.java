/*
 * Shows one user's footprints two ways: as a scrollable list and as markers on an AMap map. A slip
 * switch flips between the two faces with a 3D rotation. Tracks are fetched off the main thread
 * through httpManager and passed to handler, which fills the list adapter and then builds markers
 * from userTracks. markerList and mapTracks are filled in step, so a tapped marker leads back to
 * its track. When the intent's userId matches the logged-in user, the screen can be edited: new
 * footprints come back through onActivityResult and go to the service, and picked photos are
 * placed on the map. Delete and update broadcasts from the detail screen change the adapter row at
 * delPostion.
 */
package com.melmezo.travel.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.TrackListAdapter;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.TrackDAO;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.TrackEntity;
import com.melmezo.travel.service.entity.TrackPhotoEntity;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.utils.DisplayNextView;
import com.melmezo.travel.utils.Flip3dAnimation;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.ProcessImageUtil;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.utils.ToastUtil;
import com.melmezo.travel.views.LoadingDialog;
import com.melmezo.travel.views.MySlipSwitch;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Expects the launching intent to carry the userId and userFace string extras.
 */
public class TrackZoneHomeAcitivity extends BaseActivity
{

	private MapView mapView;

	public static final LatLng ZHENGZHOU = new LatLng(34.746600, 113.625367);

	/**
	 * The what code of the message that carries a fetched track list to handler.
	 */
	private static final int UPDATETRACKFINISH = 5;

	private ImageView add_track_node;

	private ListView trackList;

	private HashMap<MarkerOptions, ArrayList<MarkerOptions>> mergeMap;

	private TrackListAdapter trackListAdapter;

	/**
	 * Request codes that tell apart the results handled in onActivityResult.
	 */
	public final static int ADD_TRACK_POINT = 257;

	public final static int PICK_PHOTO_GLLARY = 259;

	public static final int PICK_PHOTO_TO_TRACK = 261;

	// 一次请求的最多足迹数
	private static final int MAX = 999;

	/**
	 * Taken from mapView once in initView; every marker, camera and projection call goes through
	 * it.
	 */
	private AMap aMap;

	private TravelService service;

	/**
	 * Tracks that got a marker, in marker order; initTrackMarkers rebuilds it, so index i here
	 * matches index i in markerList.
	 */
	private ArrayList<TrackEntity> mapTracks;

	/**
	 * Last list fetched from the service; it is written on a background thread and read by
	 * initTrackMarkers on the main thread after the handler message arrives.
	 */
	private ArrayList<TrackEntity> userTracks;

	private static ArrayList<TrackPhotoEntity> photos = null;

	/**
	 * Markers currently on the map that were built from markerOptions; it is cleared together with
	 * aMap before each rebuild.
	 */
	private ArrayList<Marker> markerList;

	/**
	 * Marker options from the last initTrackMarkers run, in the same order as mapTracks.
	 */
	private ArrayList<MarkerOptions> markerOptions;

	private LinearLayout addFooter;

	/**
	 * Created once in initFields and only ever added to, so the camera bounds cover every point
	 * included since the activity started.
	 */
	private LatLngBounds.Builder bounds;

	private boolean isFirstAddMarkers = true;

	private CommonPreferenceDAO dao;

	private boolean add_track_node_flag = true;// 可以增加home或map足迹的标记

	/**
	 * True when the viewed user is the logged-in user; it picks edit or observe mode and is passed
	 * to the adapter.
	 */
	private boolean isSelf = true;

	private MySlipSwitch slipSwitch;

	LoadingDialog loadingDialog;

	/**
	 * Position of the last picked photo; the upload runnable reads it after onActivityResult has
	 * returned.
	 */
	private LatLng imageLatlng = null;

	private View footerView;

	private double currentLatitude;

	private double currentLngtitude;

	/**
	 * Set as a side effect of uriToPath and of getView for file URLs; the photo upload sends
	 * whatever path was stored last.
	 */
	private String uploadImagePath;

	private String userId;

	private String faceUrl;

	private ImageLoadView face;

	/**
	 * True while the list face is in front; applyRotation reads it to choose which view to animate
	 * and passes it to DisplayNextView.
	 */
	private boolean isFirstImage = true;

	private boolean isFirst = true;

	private View headerView;

	private Button button;

	ViewGroup container;

	/**
	 * Adapter row of the footprint opened last, from either the list or a marker; the broadcast
	 * receiver removes or edits this row.
	 */
	private int delPostion;

	private ImageView add_node_to_tracklist;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_home_display);
		Intent intent = getIntent();
		userId = intent.getStringExtra("userId");
		faceUrl = intent.getStringExtra("userFace");
		mapView = (MapView) findViewById(R.id.map);
		// MapView needs its own onCreate with the saved state before getMap is used in initView.
		mapView.onCreate(savedInstanceState);
		loadingDialog = new LoadingDialog(this);
		// initFields must run first, because initView reads dao; initData then starts the first
		// fetch.
		initFields();
		initView();
		initData();
	}

	private void initFields()
	{
		mergeMap = new HashMap<MarkerOptions, ArrayList<MarkerOptions>>();
		service = new TravelService();
		dao = new CommonPreferenceDAO(this);
		markerOptions = new ArrayList<MarkerOptions>();
		markerList = new ArrayList<Marker>();
		bounds = new LatLngBounds.Builder();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DELETE_ACTION);
		filter.addAction(UPDATE_ACTION);
		// Registered here and unregistered in onDestroy; RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps from reaching it.
		registerReceiver(delReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	private void initView()
	{
		slipSwitch = (MySlipSwitch) findViewById(R.id.change_view);
		// Starts off, which means the list face is shown and the add button opens
		// AddTrackPointActivity.
		slipSwitch.setSwitchState(false);
		slipSwitch.setOnSwitchListener(new MySlipSwitch.OnSwitchListener()
		{
			@Override
			public void onSwitched(boolean isSwitchOn)
			{
				// On: flip to the map face and make the add button pick a gallery image instead of
				// adding a point.
				if (isSwitchOn)
				{
					// Flips only while the list is in front, so a repeated on event does not
					// rotate twice.
					if (isFirstImage)
					{
						mapView.setAnimationCacheEnabled(true);
						mapView.setDrawingCacheEnabled(true);
						applyRotation(0, 90);
						mapView.setAnimationCacheEnabled(false);
						mapView.setDrawingCacheEnabled(false);
						// The same as negating isFirstImage; inside this branch it always becomes
						// false.
						isFirstImage = isFirstImage ? false : true;
					}

					add_track_node_flag = false;
					add_track_node.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(Intent.ACTION_PICK);
							// starting the Intent.ACTION_PICK
							intent.setType("image/*"); // Image view

							// The chosen image comes back in onActivityResult under
							// PICK_PHOTO_TO_TRACK.
							startActivityForResult(intent, PICK_PHOTO_TO_TRACK);
							// 回调返回app本地路径

						}
					});

				}
				else
				{
					mapView.setAnimationCacheEnabled(true);
					mapView.setDrawingCacheEnabled(true);
					// Off: rotate back the other way and restore the add-point listener.
					applyRotation(0, -90);
					mapView.setAnimationCacheEnabled(false);
					mapView.setDrawingCacheEnabled(false);
					// Unlike the on branch, this toggle runs without checking isFirstImage first.
					isFirstImage = isFirstImage ? false : true;
					add_track_node_flag = true;
					add_track_node.setOnClickListener(addTrackPointListener);

				}
			}
		});

		headerView = LayoutInflater.from(this).inflate(R.layout.track_home_header, null);

		footerView = LayoutInflater.from(this).inflate(R.layout.track_home_footer, null);
		trackList = (ListView) findViewById(R.id.track_list);
		// The header cannot be selected, but it still counts as position 0 in item clicks.
		trackList.addHeaderView(headerView, null, false);

		add_track_node = (ImageView) findViewById(R.id.add_track_node);

		// If the intent carries no userId, equals gives false and the screen opens read-only.
		isSelf = dao.getLoginUserId().equals(userId);
		if (isSelf)
		{ // 编辑模式
			editMode();
		}
		else
		{ // 观察模式
			observeMode();
		}

		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// Shifts past the header row so position indexes the adapter list; for example,
				// tapping the first footprint gives position 1, which becomes 0.
				if (position > 0)
				{
					position--;
				}
				delPostion = position;
				Intent data = new Intent();
				TrackEntity target = trackListAdapter.getList().get(position);

				// 上传照片后，重新启动编辑，缺陷部分
				TrackEntity target_new = trackListAdapter.getList().get(position);
				// 表示当前编辑点没有照片列表
				// 但是发现在适配器里表示有刚添加的照片
				if (target_new.getPhotoList() == null)
				{
					// The adapter's most recently added photos are attached only when they belong
					// to this same row.
					if (trackListAdapter.pEntity != null && position == trackListAdapter.changePos)
					{// 表示刚添加的照片的位置正好是当前编辑的位置
						target_new.setPhotoList(trackListAdapter.photoArrayList);
						data.putExtra("target", target_new);
						// 照片修正
					}
				}
				// target and target_new are the same list object, so any photo list attached above
				// goes out with this extra.
				data.putExtra("target", target);
				data.setClass(TrackZoneHomeAcitivity.this, TrackNodeShowActivity.class);
				trackListAdapter.notifyDataSetInvalidated();
				startActivity(data);
			}
		});
		face = (ImageLoadView) headerView.findViewById(R.id.track_home_userphoto);
		face.setImageUrl(faceUrl, mHandler);

		ArrayList<TrackEntity> trackEntities = new ArrayList<TrackEntity>();
		// Starts empty; handler swaps in the fetched list when it arrives.
		trackListAdapter = new TrackListAdapter(this, trackEntities, mHandler, httpManager, isSelf);
		trackList.setAdapter(trackListAdapter);
		// getMap is called once; setupMap then installs the listeners on the map it returns.
		if (aMap == null)
		{
			aMap = mapView.getMap();
		}
		setupMap();

	}

	/**
	 * Only hides the add button; no footer is added, so the list has no extra row after the
	 * footprints.
	 */
	private void observeMode()
	{
		add_track_node.setVisibility(View.INVISIBLE);
	}

	/**
	 * The add button's action on the list face: opens the add-point screen.
	 */
	private final View.OnClickListener addTrackPointListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent();
			intent.setClass(TrackZoneHomeAcitivity.this, AddTrackPointActivity.class);
			startActivityForResult(intent, ADD_TRACK_POINT);

		}
	};

	/**
	 * Both the floating button and the list footer open AddTrackPointActivity under
	 * ADD_TRACK_POINT.
	 */
	private void editMode()
	{
		add_track_node.setVisibility(View.VISIBLE);
		if (add_track_node_flag)
		{
			add_track_node.setOnClickListener(addTrackPointListener);
		}

		// The footer cannot be selected as a list item, so taps on it reach only the inner view's
		// own listener.
		trackList.addFooterView(footerView, null, false);

		addFooter = (LinearLayout) footerView.findViewById(R.id.track_home_footer);
		View foot = addFooter.findViewById(R.id.add_node_to_tracklist);
		foot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(TrackZoneHomeAcitivity.this, AddTrackPointActivity.class);
				startActivityForResult(intent, ADD_TRACK_POINT);
			}
		});
	}

	/**
	 * Fetches up to MAX tracks for userId, starting from page 1, on httpManager's thread and sends
	 * them to handler as UPDATETRACKFINISH; the finally block dismisses the dialog whether the
	 * call succeeds or fails.
	 */
	private void initData()
	{
		loadingDialog.show();
		httpManager.submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					userTracks = service.invokeTrack(userId, MAX, 1);
					Message msg = handler.obtainMessage();
					msg.what = UPDATETRACKFINISH;
					msg.obj = userTracks;
					System.out.println(Arrays.toString(userTracks.toArray()));
					handler.sendMessage(msg);
				} catch (ServiceException e)
				{
					// On failure the toast is shown on the main thread through mHandler, and no
					// list message is sent.
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							ToastUtil.show(getApplicationContext(), R.string.network_bad);
						}
					});
				} finally
				{
					try
					{
						loadingDialog.dismiss();
					} catch (Exception e2) {

					}
				}
			}
		});
	}

	/**
	 * Repeats initData's fetch when the map reports it has loaded, which sends a second
	 * UPDATETRACKFINISH that rebuilds the list and markers; unlike initData, it does not touch the
	 * loading dialog.
	 */
	class MapLoadListener implements AMap.OnMapLoadedListener
	{
		@Override
		public void onMapLoaded()
		{
			httpManager.submit(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						userTracks = service.invokeTrack(userId, MAX, 1);
						Message msg = handler.obtainMessage();
						msg.what = UPDATETRACKFINISH;
						msg.obj = userTracks;
						System.out.println(Arrays.toString(userTracks.toArray()));
						handler.sendMessage(msg);
					} catch (ServiceException e)
					{
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								ToastUtil.show(getApplicationContext(), R.string.network_bad);
							}
						});
					}
				}
			});
		}
	}

	private void setupMap()
	{
		aMap.getMaxZoomLevel();
		aMap.setOnMapLoadedListener(new MapLoadListener());
		// Zoom controls and the compass are hidden.
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setCompassEnabled(false);
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener()
		{
			@Override
			public void onCameraChangeFinish(CameraPosition arg0)
			{
				aMap.getProjection();
			}

			@Override
			public void onCameraChange(CameraPosition arg0)
			{
			}
		});

		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener()
		{
			@Override
			public boolean onMarkerClick(Marker arg0)
			{
				Projection projection = aMap.getProjection();
				Point myPoint = projection.toScreenLocation(arg0.getPosition());
				// Markers are added in the same order as mapTracks is filled, so a marker's index
				// in markerList is the index of its track in mapTracks. A photo marker added by hand
				// is not in markerList and opens nothing.
				int index = markerList.indexOf(arg0);
				if (index < 0)
				{
					return false;
				}
				// Safe to index because markerList and mapTracks are rebuilt together in the same
				// order.
				TrackEntity entity = mapTracks.get(index);
				// Delete and update broadcasts from the detail screen act on this footprint's row.
				delPostion = trackListAdapter.getList().indexOf(entity);
				Intent data = new Intent();
				data.putExtra("target", entity);

				data.setClass(TrackZoneHomeAcitivity.this, TrackNodeShowActivity.class);
				startActivity(data);
				// Returning false lets the map run its default marker-click handling as well.
				return false;
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

	}

	/**
	 * Runs on the main thread that created it; the only message it handles is UPDATETRACKFINISH,
	 * with the fetched list in obj.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case UPDATETRACKFINISH:

				// Inside this case, this local list hides the ListView field of the same name.
				ArrayList<TrackEntity> trackList = (ArrayList<TrackEntity>) msg.obj;
				trackListAdapter.setList(trackList);
				trackListAdapter.notifyDataSetChanged();

				if (trackList.size() > 0)
				{ // 有足迹的时候显示slipSwitch,否则不显示
					slipSwitch.setVisibility(View.VISIBLE);

					// initTrackMarkers reads the field userTracks, which refers to the same list
					// as msg.obj.
					initTrackMarkers();
				}
				break;
			}
		}
	};

	// 显示在地图上的数据需要是经过筛选后的数据
	private void initTrackMarkers()
	{
		int makerCount = userTracks.size();
		System.out.println("makerCount" + makerCount);
		if (makerCount != 0)
		{
			// 存放marker的数组
			markerOptions = new ArrayList<MarkerOptions>();
			mapTracks = new ArrayList<TrackEntity>();

			for (int i = 0; i < makerCount; i++)
			{
				TrackEntity entity = userTracks.get(i);

				double lat = Double.parseDouble(entity.getLat());
				double lng = Double.parseDouble(entity.getLng());
				// Coordinates within 0.01 of zero on either axis count as unset and get no marker;
				// for example, lat 34.7 with lng 0.005 is skipped. parseDouble throws on null or
				// non-numeric strings.
				if (Math.abs(lat) < 0.01 || Math.abs(lng) < 0.01)
				{
					continue;
				}
				MarkerOptions mark = new MarkerOptions();
				LatLng point = new LatLng(lat, lng);
				System.out.println(point);
				mark.position(point);
				if (entity.getTitle() != null)
				{
					mark.title(entity.getTitle());
				}

				// This local list hides the static photos field.
				ArrayList<TrackPhotoEntity> photos = entity.getPhotoList();
				if (photos == null)
				{
					// A null photo list and an empty one both get the plain drawable icon.
					mark.icon(BitmapDescriptorFactory.fromResource(R.drawable.ditu));
				}
				else if (photos.size() == 0)
				{
					mark.icon(BitmapDescriptorFactory.fromResource(R.drawable.ditu));
				}
				else
				{
					// With photos, the icon is the count layout showing how many photos there are,
					// plus the first photo's URL passed through ImageUtils.converImageUrl with
					// 100, 100, rendered to a bitmap.
					mark.icon(BitmapDescriptorFactory.fromBitmap(invertViewToBitmap(getView(entity.getPhotoList().size() + "", ImageUtils.converImageUrl(100, 100, "c", entity.getPhotoList().get(0).getPic())))));
				}
				// The snippet carries the track id.
				mark.snippet(entity.getId());
				markerOptions.add(mark);
				// mapTracks gets an entry only when a marker option does, so both stay in the same
				// order.
				mapTracks.add(entity);
			}

			addAllMarkToMap(markerOptions);
		}

	}

	private void addAllMarkToMap(ArrayList<MarkerOptions> marks)
	{
		// aMap.clear removes every overlay, including photo markers placed by hand, before the
		// markers are added again.
		markerList.clear();
		aMap.clear();
		int i;
		double aveLat = 0, aveLng = 0;

		for (i = 0; i < marks.size(); i++)
		{
			Marker marker = aMap.addMarker(marks.get(i));
			markerList.add(marker);
			// Sums the positions so they can be divided into a mean centre below.
			aveLat += marker.getPosition().latitude;
			aveLng += marker.getPosition().longitude;
		}

		if (marks.size() > 0)
		{
			aveLat /= marks.size();
			aveLng /= marks.size();

			boolean isBounds = false;
			for (i = 0; i < marks.size(); i++)
			{
				LatLng latLng = marks.get(i).getPosition();
				// Only points within 50 degrees of the mean on both axes go into the bounds; for
				// longitudes 10, 20 and 150 the mean is 60, so only 20 (off by 40) is included,
				// since 10 is off by exactly 50.
				if (Math.abs(latLng.latitude - aveLat) < 50 && Math.abs(latLng.longitude - aveLng) < 50)
				{
					bounds.include(latLng);
					isBounds = true;
				}
			}
			// If no point passes the filter, the camera is not moved.
			if (isBounds)
			{
				LatLngBounds latlngbounds = bounds.build();
				// Padding 0 fits the bounds to the edges of the map view.
				aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latlngbounds, 0));
			}
		}
	}

	/**
	 * Inflates the numbered marker layout with the count text and the photo; local URIs are
	 * decoded from disk, and other URLs are loaded through mHandler.
	 */
	public View getView(String number, String url)
	{
		View view = getLayoutInflater().inflate(R.layout.track_map_marker_number, null);
		TextView num = (TextView) view.findViewById(R.id.marker_num);
		ImageLoadView imageView = (ImageLoadView) view.findViewById(R.id.marker_view);
		num.setText(number);
		// A file URL also stores its path in uploadImagePath before the checks below.
		if (url.startsWith("file:///"))
		{
			uploadImagePath = Uri.parse(url).getPath();
			imageView.setImageBitmap(BitmapFactory.decodeFile(uploadImagePath));
		}
		// A local URI is resolved through MediaStore and shrunk to a 100 by 100 thumbnail, and
		// uriToPath also overwrites uploadImagePath.
		if (ImageUtils.isLocalURI(url))
		{ // 如果是本地图片，则加载本地图片，否则加载网络图片
			imageView.setImageBitmap(ProcessImageUtil.thumb(uriToPath(Uri.parse(url)), 100, 100));
		}
		else
		{
			imageView.setImageUrl(url, mHandler);
		}
		return view;

	}

	public Bitmap invertViewToBitmap(View v)
	{
		// UNSPECIFIED lets the view take its content size; it is laid out at that size and its
		// drawing cache becomes the marker bitmap.
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		v.buildDrawingCache();
		Bitmap bitmap = v.getDrawingCache();
		return bitmap;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		System.out.println("requestCode" + requestCode);
		// ADD_TRACK_POINT with RESULT_OK: copy the returned fields, create the track through the
		// service, store it locally, raise the stored user's track count and append the row.
		if (requestCode == ADD_TRACK_POINT && resultCode == RESULT_OK)
		{
			// 点击添加成功
			Bundle dataSet = data.getExtras();
			final TrackEntity entity = new TrackEntity();
			final String address = dataSet.getString("address");
			final String time = dataSet.getString("time");
			final String rate = dataSet.getString("rate");
			final String snipet = dataSet.getString("snipet"); // title
			final String lat = dataSet.getString("lat");
			final String lng = dataSet.getString("lng");
			final String id = dataSet.getString("id");
			entity.setId(id);
			entity.setAddress(address);
			// time is a date string that StringUtils turns into seconds, once here and again for
			// the service call.
			entity.setbTime(StringUtils.convertYYMMDDtoSeconds(time) + "");
			entity.setEvaluate(rate);
			entity.setTitle(snipet);
			entity.setLat(lat);
			entity.setLat(lng);
			httpManager.submit(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						final TrackEntity entity = service.invokeAddTrack(dao.getSessionId(), address, snipet, lat, lng, StringUtils.convertYYMMDDtoSeconds(time) + "", rate);
						TrackDAO dao = new TrackDAO(TrackZoneHomeAcitivity.this);
						dao.insert(entity);
						// The adapter's row count with the new one becomes the logged-in user's stored
						// track count; the row itself is added on the main thread below.
						int trackCount = trackListAdapter.getCount() + 1;
						UserDAO userDAO = new UserDAO(TrackZoneHomeAcitivity.this);
						// Reads the logged-in user's row by id; setTrackCount and update then
						// write the new count back under the same id.
						UserEntity userEntity = userDAO.getOne(null, "id = ?", new String[]
						{
							new CommonPreferenceDAO(TrackZoneHomeAcitivity.this).getLoginUserId()
						});
						userEntity.setTrackCount(trackCount);
						userDAO.update(userEntity, "id = ?", new String[]
						{
							new CommonPreferenceDAO(TrackZoneHomeAcitivity.this).getLoginUserId()
						});
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// entity here is the one the service returned, not the one built
								// from the extras.
								trackListAdapter.add(entity);
								trackListAdapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e2)
					{
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								ToastUtil.show(TrackZoneHomeAcitivity.this, R.string.network_bad);
							}
						});
					}
				}
			});
		}

		// Gallery results for a row go straight to the adapter along with the request and result
		// codes.
		if (requestCode == PICK_PHOTO_GLLARY)
		{
			try
			{
				trackListAdapter.getGalleryResult(requestCode, resultCode, data);
				trackListAdapter.notifyDataSetChanged();
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}

		// A photo picked while the map face is shown: place it on the map, then upload it.
		if (requestCode == PICK_PHOTO_TO_TRACK && data != null)
		{
			 final   Uri uri = data.getData();
			 if (uri != null)
			 {
				 System.out.print(uri.toString());
				// Local content URIs are resolved to a file path through MediaStore; other URIs
				// use their own path.
				String imagePath = ImageUtils.isLocalURI(uri.toString()) ? uriToPath(uri) : uri.getPath();
				final String date;
				System.out.println("imagePath =  " + imagePath);
				try
				{
					ExifInterface exif = new ExifInterface(imagePath);
					// The EXIF DateTime, if present, later becomes the upload time.
					date = exif.getAttribute(ExifInterface.TAG_DATETIME);
					System.out.println("date =" + date);
					String exifLat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
					String exifLng = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);

					// The EXIF position is used only when both GPS tags exist; otherwise the
					// device's last known location is used, which may be null.
					if (exifLat != null && exifLng != null)
					{
						double lat = getDataFromStr(exifLat);
						double lng = getDataFromStr(exifLng);
						imageLatlng = new LatLng(lat, lng);
					}
					else
					{
						imageLatlng = getUserCurrentLocation();
					}

					// With no position, nothing is shown or uploaded.
					if (imageLatlng != null)
					{
						// 向添加足迹节点发送请求
						MarkerOptions addMarker = new MarkerOptions();
						addMarker.position(imageLatlng);
						addMarker.icon(BitmapDescriptorFactory.fromBitmap(invertViewToBitmap(getView("1", uri.toString())))); // 好多张照片，1表示一张照片
						addMarker.title("这是本地图片");
						// The camera moves to the photo first, then the marker drops in from above
						// through jumpPoint.
						CameraUpdate update = CameraUpdateFactory.newLatLng(imageLatlng);
						aMap.animateCamera(update);
						Marker marker = aMap.addMarker(addMarker);
						jumpPoint(marker, imageLatlng);

						httpManager.submit(new Runnable()
						{
							@SuppressLint("SimpleDateFormat")
							@Override
							public void run()
							{
								// The pattern matches the colon-separated EXIF date followed by
								// the time.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
								long btime = 0;
								try
								{
									// btime stays 0 when the photo has no EXIF date or it does not parse.
									if (date != null)
									{
										// getTime gives milliseconds, and dividing by 1000 gives
										// epoch seconds.
										btime = sdf.parse(date).getTime() / 1000;
									}
								} catch (ParseException e2)
								{
								}
								System.out.println("btime   =  " + btime);
								try
								{
									// Sends an empty second argument, the path stored last in
									// uploadImagePath, and the photo position and time as strings.
									TrackPhotoEntity pEntity = service.invokeAddTrackPhoto(dao.getSessionId(), "", uploadImagePath, imageLatlng.latitude + "", imageLatlng.longitude + "", btime + "");
									mHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// Only refreshes the list; the uploaded photo is not
											// added to the adapter here.
											trackListAdapter.notifyDataSetChanged();
										}
									});
									System.out.println("trackId   ="+pEntity.getTrackId());
								} catch (Exception e)
								{
									e.printStackTrace();
									mHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											ToastUtil.show(TrackZoneHomeAcitivity.this, R.string.network_bad);
										}
									});
								}
							}
						});
					}
				} catch (IOException e)
				{
					// The picked photo could not be read: the user is told and nothing is added.
					Toast.makeText(this, "读取照片失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Animates the marker from 100 pixels above target down to target over 1500 ms with a bounce,
	 * using a handler on the calling thread.
	 */
	public void jumpPoint(final Marker marker, final LatLng target)
	{
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection proj = aMap.getProjection();
		// The start is target's screen point moved up 100 pixels, then converted back to LatLng
		// with the current projection.
		Point startPoint = proj.toScreenLocation(target);
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final long duration = 1500;

		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				long elapsed = SystemClock.uptimeMillis() - start;
				// The input goes from 0 to 1 as elapsed reaches duration; the bounce curve reaches
				// 1 at input 1.
				float t = interpolator.getInterpolation((float) elapsed / duration);
				// Linear blend between the start and target by t; for example, t 0.5 puts the
				// marker halfway between them.
				double lng = t * target.longitude + (1 - t) * startLatLng.longitude;
				double lat = t * target.latitude + (1 - t) * startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				// Stops once t reaches 1 or more.
				if (t < 1.0)
				{
					// Post again 16ms later.
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	public void onClickBackToPersonal(View view)
	{
		finish();
	}

	/**
	 * Turns an EXIF rational triple into decimal degrees as degrees plus minutes/60 plus
	 * seconds/3600; for example, 30/1,30/1,3600/100 gives 30 + 0.5 + 0.01 = 30.51. It throws if
	 * there are fewer than three parts or a part is not a number.
	 */
	private double getDataFromStr(String exifCoordinate)
	{
		String[] temp = exifCoordinate.split(",");
		String[] hour = temp[0].split("/");
		double h = Double.parseDouble(hour[0]) / Double.parseDouble(hour[1]);
		String[] min = temp[1].split("/");
		double m = Double.parseDouble(min[0]) / Double.parseDouble(min[1]);
		String[] sec = temp[2].split("/");
		double s = Double.parseDouble(sec[0]) / Double.parseDouble(sec[1]);
		return h + m / 60 + s / 3600;
	}

	/**
	 * Returns the last known position from the best enabled coarse, no-cost provider, or null.
	 * Null comes back when no provider exists, none is enabled, the lookup throws, or no fix is
	 * cached; every null case except an empty provider list shows a toast.
	 */
	public LatLng getUserCurrentLocation()
	{
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		LatLng usercurrentlatlng = null;
		List<String> lp = lm.getAllProviders();
		for (int i = 0; i < lp.size(); i++)
			Log.w("location Providers", lp.get(i));
		if (lp.size() == 0)
		{
			return null;
		}

		Criteria criteria = new Criteria();
		criteria.setCostAllowed(false);
		// 得到最佳的定位提供者
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// Passing true limits the choice to providers that are enabled.
		String providerName = lm.getBestProvider(criteria, true);
		Location location = null;

		System.out.println("providerName " + providerName);

		if (providerName != null)
		{
			try
			{
				// 得到坐标相关的信息
				location = lm.getLastKnownLocation(providerName);
			} catch (SecurityException se)
			{
				Toast.makeText(this, "permission is denied", Toast.LENGTH_SHORT).show();
			} catch (IllegalArgumentException ie)
			{
				Toast.makeText(this, "provider is null or doesn't exist ", Toast.LENGTH_SHORT).show();
			}

			if (location != null)
			{
				// 纬度
				currentLatitude = location.getLatitude();
				// 经度
				currentLngtitude = location.getLongitude();
				usercurrentlatlng = new LatLng(currentLatitude, currentLngtitude);
			}
			else
			{
				// Without a fix null is returned, so no photo marker is placed at 0,0.
				Toast.makeText(this, "location is null", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(this, "获取不到您的位置，请检查网络或打开GPS等", Toast.LENGTH_SHORT).show();
			// 提示用户什么都没有获取到
			usercurrentlatlng = null;
		}
		return usercurrentlatlng;
	}

	/**
	 * Queries the content resolver for the DATA column of the URI and returns the first row's file
	 * path, also storing it in uploadImagePath.
	 */
	private String uriToPath(Uri uri)
	{
		String imgPath = "";
		String[] projection =
		{
			MediaStore.Images.Media.DATA
		};

		Cursor c = getContentResolver().query(uri, projection, null, null, null);
		int index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		c.moveToFirst();
		imgPath = c.getString(index);
		c.close();
		uploadImagePath = imgPath;
		Log.w("imagePath ===", imgPath);
		return imgPath;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// MapView has to receive each lifecycle call from the activity that hosts it.
		mapView.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mapView.onDestroy();
		// Pairs with the registration in initFields.
		unregisterReceiver(delReceiver);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Rotates about the list's centre for 500 ms with acceleration; the list turns when
	 * isFirstImage is true, otherwise the map does.
	 */
	private void applyRotation(float start, float end)
	{
		// 计算中心点
		final float centerX = trackList.getWidth() / 2.0f;
		final float centerY = trackList.getHeight() / 2.0f;
		// 构建3D旋转动画对象，旋转角度为start到end
		final Flip3dAnimation rotation = new Flip3dAnimation(start, end, centerX, centerY);
		// 设置动画持续时长
		rotation.setDuration(500);
		// fillAfter keeps the final angle after the animation ends.
		rotation.setFillAfter(true);
		// 设置插值器
		rotation.setInterpolator(new AccelerateInterpolator());
		// 设置动画监听器
		rotation.setAnimationListener(new DisplayNextView(isFirstImage, trackList, mapView));

		rotation.setAnimationListener(new DisplayNextView(isFirstImage, trackList, mapView));

		if (isFirstImage)
		{
			trackList.startAnimation(rotation);
		}
		else
		{
			mapView.startAnimation(rotation);
		}
	}

	/**
	 * Actions the detail screen broadcasts after deleting or editing a footprint; both act on the
	 * row at delPostion.
	 */
	public static final String DELETE_ACTION = "delete.trackpoint";

	public static final String UPDATE_ACTION = "update.trackpoint";

	/**
	 * Delete removes the row by index; update copies title, address and evaluate from the extras
	 * into the existing entity. Neither case rebuilds the map markers.
	 */
	private BroadcastReceiver delReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(DELETE_ACTION))
			{
				Toast.makeText(TrackZoneHomeAcitivity.this, "足迹已删除", Toast.LENGTH_SHORT).show();
				trackListAdapter.getList().remove(delPostion);
				trackListAdapter.notifyDataSetChanged();
			}
			if (intent.getAction().equals(UPDATE_ACTION))
			{
				Toast.makeText(TrackZoneHomeAcitivity.this, "足迹已更新", Toast.LENGTH_SHORT).show();
				Bundle bundle = intent.getExtras();
				TrackEntity entity = trackListAdapter.getList().get(delPostion);
				entity.setTitle(bundle.getString("title"));
				entity.setAddress(bundle.getString("address"));
				entity.setEvaluate(bundle.getString("evaluate"));
				trackListAdapter.notifyDataSetChanged();
			}
		}
	};
}
