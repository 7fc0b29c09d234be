/*
 * Lets the user assign photos of the travel being edited to places. It loads that travel's
 * records, groups photo records by day for a DragListView, and builds a place list with a photo
 * count for each place. Selected photos are dragged as a floating overlay window: touch moves go
 * to onDrag, which highlights the place or add-place button under the pointer, and touch up calls
 * stopDrag and then onDrop. Dropping on a place relates the selection to it through RecordDAO,
 * while dropping on the add-place button starts AddPlaceActivity, whose result inserts a new place
 * record and relates the photos that are still selected. The static deleteMode, isDragging and
 * position fields carry state across these calls.
 */
package com.melmezo.travel.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.RelatePhotoListAdapter;
import com.melmezo.travel.common.adapter.RelatePlaceListAdapter;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.PlaceRecordEntity;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.views.DragListView;

import java.util.ArrayList;
import java.util.HashSet;

public class RelatedPhotoActivity extends BaseActivity {

	/**
	 * Request code for AddPlaceActivity, matched again in onActivityResult.
	 */
	public static final int    ADD_PLACE = 0x101;
	/**
	 * Last result of myPointToPosition, written by onDrag and onDrop: -2 for the add-place button,
	 * -1 for nothing, otherwise a place adapter position.
	 */
	public static int          position  = 0; 
	/**
	 * Flipped by the edit button and reset to false in onCreate.
	 */
	public static boolean      deleteMode;
	/**
	 * Set by both startDrag variants and cleared by stopDrag, and also by onDrop just before
	 * relating photos to a place.
	 */
	public static boolean      isDragging;
	
	private WindowManager            windowManager = null;
	private WindowManager.LayoutParams windowParams  = null;
	private CommonPreferenceDAO      preferenceDAO;
	private RelativeLayout           rootView;
	private TravelEntity	         travelEntity;
	private RelativeLayout           addPlaceLayout;
	private String                   travelId;
	private RecordDAO         	recordDAO;
	private TravelDAO               travelDAO;
	private ListView 	              placeListView;
	private DragListView            			photoListView;
	private RelatePhotoListAdapter    relatePhotoListAdapter;
	private RelatePlaceListAdapter     relatePlaceListAdapter;
	/**
	 * Photo records grouped per day, rebuilt by refreshPhotos and edited in place by
	 * relatePhotosToPlace.
	 */
	ArrayList<ArrayList<RecordEntity>> photos;
	ArrayList<PlaceRecordEntity> placeList;
	private int                 windowWidth;
	private ImageView 	           dragImageView = null;
	private ArrayList<ImageView>   imageViews;
	/**
	 * Converts touch coordinates from the photo list into the place list's coordinates, filled
	 * lazily by setOffset.
	 */
	private int                           offsetX = 0;
	private int                           offsetY = 0;
	
	/**
	 * When true, refreshPhotos keeps only photos whose cTime is not below lastAddTime.
	 */
	private boolean                    newAdd = false;
	private long                   lastAddTime = 0;
	
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		 public boolean onTouch(View v, MotionEvent ev) {
		 	final int x = (int) ev.getX();
			final int y = (int) ev.getY();
			Log.d("OnTouchListener", "x &&&&&&&&&&& =" + x);
			Log.d("OnTouchListener", "y &&&&&&&&&&& =" + y);
			// Events are handled only while the floating drag image exists, which is from
			// startDrag(View) until stopDrag.
			if (null != dragImageView) {
				Log.d("onTouch", "x &&&&&&&&&&& =" + x);
				Log.d("onTouch", "y &&&&&&&&&&& =" + y);
				switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
	            	// The overlay is removed before the drop is handled, so it is already gone if
	            	// onDrop opens AddPlaceActivity.
	            	stopDrag();
	            	onDrop(x,y);
				break;
				case MotionEvent.ACTION_MOVE:
	            	onDrag(x, y);
				break;
				}
			}
			// Returning false leaves the event unconsumed, so the touched view's own handling
			// still runs.
			return false;
		}
	};
	/**
	 * Attached to the drag snapshots so that tapping one ends the drag.
	 */
	private View.OnClickListener stopDragClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			stopDrag();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relate_photo_to_place);
		travelDAO = new TravelDAO(this);
		recordDAO = new RecordDAO(this);
		travelDAO = new TravelDAO(this);
        preferenceDAO = new CommonPreferenceDAO(this);
        travelId = preferenceDAO.getLastEditTravelId();
        // With no travel id or an unknown travel, the activity closes without building the UI.
        if (TextUtils.isEmpty(travelId)){
            finish();
        } else {
            travelEntity = travelDAO.getOne(null, "id = ?", new String[]{travelId});
            if (travelEntity == null){
                        finish();
            } else {
            	windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        		deleteMode = false;
        		initView();
    			// Must run before initData because refreshPhotos reads newAdd and lastAddTime.
    			handleIntent(getIntent());
        		initData();
            }
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls return it, then re-reads the flags and
		// reloads both lists.
		setIntent(intent);
		handleIntent(intent);
		initData();
	}
	
	private void handleIntent(Intent intent) {
		newAdd = intent.getBooleanExtra("newAdd", false);
		if (newAdd) {
			lastAddTime = intent.getLongExtra("lastAddTime", 0);
		}
	}
	
	private void initData(){
		refreshPhotos();
		refreshPlaces();
 		// With no places yet, the add-place button pulses to draw attention.
 		if (placeList.size() == 0) {
 			addBtnAnimation();
		}
	}
	
	private void addBtnAnimation(){
		// The four-argument constructor scales around the view's top-left corner, from 95% to 105%
		// and back, every second with no end.
		Animation ani = new ScaleAnimation(0.95f, 1.05f , 0.95f, 1.05f);
		ani.setRepeatCount(Animation.INFINITE);
		ani.setRepeatMode(Animation.REVERSE);
   		ani.setDuration(1000);
		addPlaceLayout.startAnimation(ani);
	}
	
	private void initView(){
		rootView = (RelativeLayout)findViewById(R.id.rootView);
 		addPlaceLayout = (RelativeLayout)findViewById(R.id.addPlaceBtn);
		placeListView = (ListView)findViewById(R.id.relate_add);
		photoListView = (DragListView)findViewById(R.id.relate_photo);
		relatePlaceListAdapter = new RelatePlaceListAdapter(this,new ArrayList<PlaceRecordEntity>(),mHandler,httpManager);
		relatePhotoListAdapter = new RelatePhotoListAdapter(this,new ArrayList<ArrayList<RecordEntity>>(),mHandler);
		placeListView.setAdapter(relatePlaceListAdapter);
		photoListView.setAdapter(relatePhotoListAdapter);
		// Transparent selectors hide the default row highlight in both lists.
		placeListView.setSelector(new ColorDrawable(0));
		photoListView.setSelector(new ColorDrawable(0));
 		addPlaceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Intent intent = new Intent(RelatedPhotoActivity.this,AddPlaceActivity.class);
		    	startActivityForResult(intent,ADD_PLACE);
			}
		});
		findViewById(R.id.relatePhotoBackImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent (getApplicationContext(), MineTravelDetailSimpleActivity.class);
				startActivity(intent);
				finish();
			}
		});
		findViewById(R.id.relatePhotoOKImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent (getApplicationContext(), MineTravelDetailSimpleActivity.class);
				startActivity(intent);
				finish();
			}
		});
		findViewById(R.id.topEditBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both adapters are notified so their rows are rebuilt after the mode flips.
				deleteMode = !deleteMode;
				relatePlaceListAdapter.notifyDataSetChanged();
				relatePhotoListAdapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.topPlusBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Intent intent = new Intent (RelatedPhotoActivity.this, AddPhotoListActivity.class);
                startActivity(intent);
			}
		});
		placeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Toggles selection by place name. If every photo at the tapped place is already
				// checked, they are all unchecked; otherwise they are all checked. Photos at other
				// places are always unchecked. For example, if place A has photos p1 (checked) and
				// p2 (unchecked), isAllCheck becomes false, so both end up checked.
				PlaceRecordEntity placeEntity = relatePlaceListAdapter.getItem(position);
				boolean isAllCheck = true;
				for(ArrayList<RecordEntity> recordList : photos){
 					for (RecordEntity recordEntity : recordList) {
						if (recordEntity.getPlaceName().equals(placeEntity.getPlaceName())) {
	 						if (!recordEntity.getChecked()){
	 							isAllCheck = false;
	 						}
	 					}
					}
 				}
				
				 for(ArrayList<RecordEntity> recordList : photos){
 					for (RecordEntity recordEntity : recordList) {
						if (recordEntity.getPlaceName().equals(placeEntity.getPlaceName())) {
							recordEntity.setChecked(!isAllCheck);
	 					} else {
	 						recordEntity.setChecked(false);
	 					}
	 				}
 				} 
				relatePhotoListAdapter.notifyDataSetChanged(); 
			}
		});
	}
	
	/**
	 * Groups photo records into one list per day. Each day-header record closes the current group
	 * if it is non-empty, so a day with no kept photos adds no group. Place records are ignored.
	 * For example, day1, p1, p2, day2, day3, p3 gives [[p1,p2],[p3]].
	 */
	public void refreshPhotos(){
		ArrayList<RecordEntity> recordList = recordDAO.query(null,
				"travelId = ? and state <> ? order by row asc, pos asc",
				new String[] {
					preferenceDAO.getLastEditTravelId(), 
					"3"
				},null);
		String lastDay = null;
		photos = new ArrayList<ArrayList<RecordEntity>>();
		ArrayList<RecordEntity> arrayList = new ArrayList<RecordEntity>();
 		for(RecordEntity entity : recordList) {
			if(entity.getRecordType() == 1) {
				if (arrayList.size() > 0) {
					photos.add(arrayList);
					arrayList = new ArrayList<RecordEntity>();
				} 
				lastDay = entity.getDay();
			} else if (entity.getRecordType() == 6) {
				// Photos that come before the first day header are dropped. In newAdd mode, cTime
				// is compared as a string against lastAddTime written as a decimal string.
				if (!TextUtils.isEmpty(lastDay) && (!newAdd || entity.getcTime().compareTo(lastAddTime + "")>= 0)) {
 					arrayList.add(entity);
				}
			}
		} 
 		if (arrayList.size() > 0) {
			photos.add(arrayList);
		}
		relatePhotoListAdapter.setDataSource(photos);
		relatePhotoListAdapter.notifyDataSetChanged();
 	}
	
	/**
	 * Builds the place list and counts the photo records after each place, up to the next place or
	 * day header. A count is stored only when it is above zero. For example, day, A, p, p, B, day
	 * gives A the count 2 and leaves B unset. isNewDay marks the first place after each day
	 * header.
	 */
	public void refreshPlaces(){
		ArrayList<RecordEntity> recordList = recordDAO.query(null,
				"travelId = ? and state <> ? order by row asc, pos asc",
				new String[] {
					preferenceDAO.getLastEditTravelId(), 
					"3"
				},null);
		String lastDay = null;
		boolean isNewDay = false;
		int photoNum = 0; 
		placeList = new ArrayList<PlaceRecordEntity>();
		PlaceRecordEntity placeEntity = null;
 		for(RecordEntity entity : recordList) {
			if(entity.getRecordType() == 1) {
				lastDay = entity.getDay();
				if (placeEntity != null) { // put photo number of last place
 					if (photoNum > 0)
						placeEntity.setPhotoNum(photoNum);
				}
				placeEntity = null;
				isNewDay = true;
				photoNum = 0;
			} 
			else if (entity.getRecordType() == 2 && !TextUtils.isEmpty(lastDay)) {
				PlaceRecordEntity pe = new PlaceRecordEntity(entity);
				pe.setNewDay(isNewDay);
				if (placeEntity != null) { // put photo number of last place
 					if (photoNum > 0)
						placeEntity.setPhotoNum(photoNum);
				}
				placeEntity = pe;
 				placeList.add(pe);
 				isNewDay = false;
				photoNum = 0;
			} else if (entity.getRecordType() == 6){
 				photoNum++;
			}
 		}
 		if (placeEntity != null) { // put photo number of last place
 			if (photoNum > 0)
				placeEntity.setPhotoNum(photoNum);
 		} 
		relatePlaceListAdapter.setDataSource(placeList);
		relatePlaceListAdapter.notifyDataSetChanged();
	}
 
	/**
	 * Assigns the given photos to a place, both in memory and through RecordDAO, then clears the
	 * selection and rebuilds the place list.
	 */
	private void relatePhotosToPlace(ArrayList<RecordEntity> resultList, RecordEntity placeEntity){
		HashSet<String> resultIds = new HashSet<String>();
 		for (RecordEntity recordEntity : resultList) {
			resultIds.add(recordEntity.getId());
		}
 		// Updates the cached entities so the photo list shows the new place without a fresh query.
 		for(ArrayList<RecordEntity> recordList : photos){
			for (RecordEntity recordEntity : recordList) {
				if(resultIds.contains(recordEntity.getId())){
 					recordEntity.setPlaceId(placeEntity.getPlaceId());
					recordEntity.setPlaceName(placeEntity.getPlaceName());
					recordEntity.setChecked(false);
 				}
			}
		}
  		recordDAO.relatePhotos(resultList, placeEntity);
 		relatePhotoListAdapter.setDataSource(photos);
		relatePhotoListAdapter.notifyDataSetChanged();
 		relatePhotoListAdapter.clearSelectedPhotoList();
 		// Rereads the places from the database so the photo counts reflect the new links.
 		refreshPlaces();
	}
  	
	// Returns -2 over the add-place button, the place position over a place item, otherwise -1.
	private int myPointToPosition(int x, int y) {
  		// Example: if the photo list starts 400px to the right of the place list on screen,
  		// offsetX is 400, so a touch at x=30 in the photo list becomes 430 in the place list.
  		x += offsetX;
 		y += offsetY;
		Rect frame = new Rect();
    
  		addPlaceLayout.getHitRect(frame);
  		// The button is treated as the band of its own height just above y=0 in these shifted
  		// coordinates.
  		frame.top = -frame.bottom;
 		frame.bottom = 0;
  		if (frame.contains(x, y)) {
 			return -2;
 		}
 
  		final int count = placeListView.getChildCount();
  		// A hit child's adapter position is the first visible position plus its index, e.g. 5 + 2
  		// = 7.
  		for (int i = count - 1; i >= 0; i--) {
   			final View child = placeListView.getChildAt(i);
   			child.getHitRect(frame);
   			if (frame.contains(x, y)) {
 				return placeListView.getFirstVisiblePosition() + i;
 			}
 		}
 
  		return -1;
	}
  	
	/**
	 * Shows a translucent snapshot of v in its own window at v's screen position, 50px higher, and
	 * disables the photo list. Snapshots of each visible checked photo then slide from their own
	 * spots to that point.
	 */
	public void startDrag(View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
 		Log.d("startDrag", "x     =" + x);
		Log.d("startDrag", "y     =" + y);
		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP|Gravity.LEFT;
		windowParams.x = x;
		windowParams.y = y - 50;
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;  
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The overlay cannot be touched, so touches pass through to the views beneath it.
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		windowParams.alpha = 0.8f;
		windowParams.format = PixelFormat.TRANSLUCENT; 
		windowParams.windowAnimations = 0;
		ImageView iv = new ImageView(this);
		v.setDrawingCacheEnabled(true);
		v.setDrawingCacheBackgroundColor(0x00000000);
		// The drawing cache is copied so the overlay keeps its own bitmap.
		Bitmap bm = Bitmap.createBitmap(v.getDrawingCache(true));
		iv.setImageBitmap(bm);
		iv.setOnClickListener(stopDragClickListener);
		windowManager.addView(iv, windowParams);
		dragImageView = iv;
		isDragging = true;
		relatePhotoListAdapter.notifyDataSetChanged();
		// The photo list is disabled so it ignores clicks, focus and long clicks during the drag.
		photoListView.setClickable(false);
 		photoListView.setFocusable(false);
		photoListView.setEnabled(false); 
		photoListView.setFocusableInTouchMode(false);
		photoListView.setLongClickable(false);
		
		imageViews = new ArrayList<ImageView>();
 		for (int i = 0; i < photoListView.getChildCount(); i++) {
			View view = photoListView.getChildAt(i);
 			GridView relatePhotoGridView = (GridView)view.findViewById(R.id.relatePhotoGridView);
  	 		for (int j = 0; j < relatePhotoGridView.getChildCount(); j++) {
 				View relatePhotoItemLayout = relatePhotoGridView.getChildAt(j);
  	 			View checkedImageButton = relatePhotoItemLayout.findViewById(R.id.photo_checked);
 	 			// Only grid items whose check mark is visible are cloned.
 	 			if (checkedImageButton.getVisibility() == View.VISIBLE) {
  	 				if(!relatePhotoItemLayout.isDrawingCacheEnabled()){
	 					relatePhotoItemLayout.setDrawingCacheEnabled(true);
	 				}
	 				Bitmap bitmap = Bitmap.createBitmap(relatePhotoItemLayout.getDrawingCache(true));
	 				ImageView newImageView = new ImageView(getApplicationContext());
					newImageView.setImageBitmap(bitmap);
					
					int[] location1 = new int[2];
					relatePhotoItemLayout.getLocationInWindow(location1);
					int x1 = location1[0];
					int y1 = location1[1];
					windowParams.x = x1;
					windowParams.y = y1 - 50;
					newImageView.setVisibility(View.INVISIBLE);
					newImageView.setOnClickListener(stopDragClickListener);
					rootView.addView(newImageView, windowParams);
					imageViews.add(newImageView);
					// Absolute offsets move each clone from its item location to the drag origin
					// over 300ms.
					TranslateAnimation translateAnim = new TranslateAnimation(Animation.ABSOLUTE, windowParams.x, Animation.ABSOLUTE, x, Animation.ABSOLUTE, windowParams.y, Animation.ABSOLUTE, y - 50);
  	 				translateAnim.setDuration(300);
 					newImageView.startAnimation(translateAnim);
	 				}
			}
		}
	}
	
	/**
	 * Sets the same drag state without an overlay, so the touch listener still ignores events
	 * unless dragImageView is set.
	 */
	public void startDrag(){
		isDragging = true;
		relatePhotoListAdapter.notifyDataSetChanged();
		photoListView.setClickable(false);
 		photoListView.setFocusable(false);
		photoListView.setEnabled(false); 
		photoListView.setFocusableInTouchMode(false);
		photoListView.setLongClickable(false);
	}
	
	public void onDrop(int x, int y) {
		setOffset();
		ArrayList<RecordEntity> resultList = relatePhotoListAdapter.getSelectedPhotoList();
		// With no selected photos, the drop does nothing.
		if (resultList.size() != 0) {
 			position = myPointToPosition(x, y);
			if (-1 != position) {
 				if (-2 == position) {
					// The selection is left in the adapter so that onActivityResult can relate it
					// to the new place.
					Intent intent = new Intent(RelatedPhotoActivity.this,AddPlaceActivity.class);
					startActivityForResult(intent,ADD_PLACE);
  				} else {
  					PlaceRecordEntity placeEntity = relatePlaceListAdapter.getItem(position);
					isDragging = false;
					relatePhotosToPlace(resultList, placeEntity);
				}
			}
		}
	}
  	
	public void onDrag(int x, int y) {
		setOffset();
     	if (dragImageView != null) { 
 			windowParams.alpha = 0.8f;
			// Positions the overlay 80px right of and 100px below the pointer.
			windowParams.x = x + 80;
			windowParams.y = y + 100;
			windowManager.updateViewLayout(dragImageView, windowParams);
    	
 			// Find the place under the pointer
			position = myPointToPosition(x, y);

   			ImageView addView = (ImageView)addPlaceLayout.findViewById(R.id.bgIMG);
   			addView.setImageResource(R.drawable.place_bg1);
			// getChildAt returns null past the visible rows, and the exception that follows is
			// caught, so only visible rows are reset.
			for(int i=0;i<placeListView.getCount();i++){
   				try{
 					ImageView imageView = (ImageView)placeListView.getChildAt(i).findViewById(R.id.bgIMG);
 					imageView.setImageResource(R.drawable.place_bg1);
				} catch(Exception e) {   				
				}
 			
			}
			if (-1 == position) {
				return;
			}
   			if (-2 == position) {
				addView.setImageResource(R.drawable.place_bg2);
 				return;
			}
 			try {
 				// Converts the adapter position back to a visible child index to highlight that
 				// row.
 				ImageView imageView = (ImageView)placeListView.getChildAt(position - placeListView.getFirstVisiblePosition()).findViewById(R.id.bgIMG);
 				imageView.setImageResource(R.drawable.place_bg2);
 			} catch(Exception e){
				
			}
  		}
   	}
	
	/**
	 * Can be called more than once safely because of the null checks. It removes the overlay and
	 * clones, restores the backgrounds and re-enables the photo list.
	 */
	public void stopDrag() {
		if (dragImageView != null) {
			windowManager.removeView(dragImageView);
			dragImageView = null;
		}
		if (imageViews != null) {
			for (View imageView : imageViews) {
				rootView.removeView(imageView);
			}
			imageViews.clear();
			imageViews = null;
		}
		ImageView addView = (ImageView)addPlaceLayout.findViewById(R.id.bgIMG);
		addView.setImageResource(R.drawable.place_bg_selector);
		for(int i=0;i<placeListView.getCount();i++){
			try {
				ImageView imageView = (ImageView)placeListView.getChildAt(i).findViewById(R.id.bgIMG);
				imageView.setImageResource(R.drawable.place_bg_selector);
			} catch (Exception e) {   				
			}
		}
		
		isDragging = false;
		relatePhotoListAdapter.notifyDataSetChanged();
		photoListView.setClickable(true);
 		photoListView.setFocusable(true);
		photoListView.setEnabled(true); 
		photoListView.setFocusableInTouchMode(true);
		photoListView.setLongClickable(true);
    	
	}
 	/**
 	 * Computed only while both offsets are zero, e.g. photo list at (400,120) and place list at
 	 * (0,120) gives offsets (400,0).
 	 */
 	private  void setOffset(){
		if (offsetX == 0 && offsetY == 0) {
			int[] loc_place = new int[2];
			int[] loc_photo = new int[2];
			placeListView.getLocationOnScreen(loc_place);
			photoListView.getLocationOnScreen(loc_photo);
			offsetX = loc_photo[0] - loc_place[0];
			offsetY = loc_photo[1] - loc_place[1];
		}
	}

  	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  		// A cancelled or different request leaves everything unchanged.
  		if (requestCode == ADD_PLACE && resultCode == RESULT_OK) {
  			RecordEntity entity = new RecordEntity();
  			String day = data.getStringExtra("day");

  			String placeId = data.getStringExtra("placeId");
  			String placeName = data.getStringExtra("placeName");
  			String lat = data.getStringExtra("lat");
  			String lng = data.getStringExtra("lng");

  			entity.setRecordType(2);
 
  			entity.setPlaceId(placeId);
  			entity.setPlaceName(placeName);
  			entity.setLat(lat);
  			entity.setLng(lng);
  			
  			entity.setDay(day);
  			// The record time is derived from the day string via
  			// StringUtils.convertYYMMDDtoSeconds.
  			entity.setTime(StringUtils.convertYYMMDDtoSeconds(day) + "");
  			entity.setTravelId(preferenceDAO.getLastEditTravelId());
  			entity.setUserId(preferenceDAO.getLoginUserId());
  			entity.setId(recordDAO.getNewLocalId());
  			
  			recordDAO.insertPlace(entity);
 			
 			// This is the selection still held from dropping onto the add-place button.
 			// relatePhotosToPlace refreshes the places itself, so only the other branch calls
 			// refreshPlaces.
 			ArrayList<RecordEntity> resultList = relatePhotoListAdapter.getSelectedPhotoList();
  			if (resultList.size() > 0) {
	 			relatePhotosToPlace(resultList, entity);
	 		} else {
	 			recordDAO.updateTravel(entity.getTravelId());
	 			refreshPlaces();
	 		}
		}
	}
 }
