/*
 * Robolectric tests for the writing side of the app: creating travels, adding device and camera
 * photos, editing records and travels, and syncing them with a test server started around each
 * test under the login "writer". The helpers build shared fixtures. setNetwork sets the active
 * connection, create drives CreateTravelActivity and returns the screen it starts, devicePhoto
 * writes a JPEG and registers it in MediaProvider's in-memory images table, and newPhoto builds
 * unsaved records. Most checks read the local DAOs, keyed by the last edited travel id that
 * CommonPreferenceDAO keeps. sync runs TravelUpdateService and waits on a Condition, often
 * allSent, before the server is queried.
 */
package com.melmezo.travel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.ServerTestSupport;
import com.melmezo.travel.common.update.TravelUpdateService;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.PlaceDAO;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.MediaImageDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.entity.MediaImageEntity;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.views.DeleteTravelDialog;
import com.melmezo.travel.views.DragGridView;
import com.melmezo.travel.views.TravelTitleDialog;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.TravelEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class WritingJobsTest {
	/**
	 * The application context, set in setUp and shared by every DAO the helpers create.
	 */
	private Context context;
	/**
	 * Source of the last edited travel id, the login user id and the session id; the helpers key
	 * on its last edited id, which points at the travel each create made, as the asserts after
	 * create show.
	 */
	private CommonPreferenceDAO preferenceDAO;

	@Before
	public void setUp() throws Exception {
		ServerTestSupport.startServer();
		context = RuntimeEnvironment.getApplication();
		ServerTestSupport.logIn(context, "writer");
		preferenceDAO = new CommonPreferenceDAO(context);
	}

	@After
	public void tearDown() {
		ServerTestSupport.stopServer();
	}

	/**
	 * Replaces the active network with a connected one of the given type; createTravel runs one
	 * create on mobile and one on wifi and gets different next screens and stored values.
	 */
	private void setNetwork(int type) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Creates a travel on the create screen; answers the screen it goes on to. */
	private Intent create(final String title, boolean self) throws Exception {
		// Fills the create screen: optionally presses the self button, types the title, then taps
		// OK.
		final CreateTravelActivity activity = Robolectric.buildActivity(CreateTravelActivity.class).setup().get();
		if (self)
			activity.findViewById(R.id.setSelfButton).performClick();
		((EditText) activity.findViewById(R.id.create_name_EditText)).setText(title);
		activity.findViewById(R.id.create_ok_ImageButton).performClick();
		// An empty title: the wait uses an always-true condition, then the test checks that no
		// screen was started and returns null.
		if (title.length() == 0) {
			ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
				public boolean holds() {
					return true;
				}
			});
			assertNull(shadowOf(activity).getNextStartedActivity());
			return null;
		}
		// Otherwise it waits until the create screen is finishing and returns the intent it
		// started, for the caller to open.
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return activity.isFinishing();
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The local travel whose id is the preference's last edited id; the tests expect null once
	 * that travel has been deleted here.
	 */
	private TravelEntity lastTravel() {
		return new TravelDAO(context).getOne(null, "id = ?", new String[] { preferenceDAO.getLastEditTravelId() });
	}

	@Test
	public void createTravel() throws Exception {
		// An empty title starts no screen.
		assertNull(create("", false));
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		Intent next = create("Lakes", true);
		assertEquals(MineTravelDetailSimpleActivity.class.getName(), next.getComponent().getClassName());
		TravelEntity travel = lastTravel();
		assertEquals("Lakes", travel.getTitle());
		assertEquals("1", travel.getStatus());
		assertEquals(1, travel.getState());
		// On mobile, with self pressed, the travel is stored under a local_ id with state 1 and
		// status "1", and the next screen is the travel detail.
		assertTrue(travel.getId().startsWith("local_"));
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// On wifi without self, the next screen is the photo list and the status is "2".
		next = create("Hills", false);
		assertEquals(AddPhotoListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", lastTravel().getStatus());
	}

	/** The device's media store: one images table, as the app reads and writes it. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * In-memory database (create(null)) that lives as long as the provider, holding a single
		 * images table with _data, datetaken, width, height and other media-store columns.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images(_id integer primary key autoincrement, _data text, title text,"
					+ " date_added integer, date_modified integer, datetaken integer, width integer, height integer,"
					+ " latitude double, longitude double, orientation integer, mime_type text)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The uri is ignored: every query, update and delete goes to the one images table.
			return db.query("images", projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, db.insert("images", null, values) + "");
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("images", values, selection, args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("images", selection, args);
		}

		@Override
		public String getType(Uri uri) {
			// Every uri is reported as a JPEG.
			return "image/jpeg";
		}
	}

	/** A jpeg on the device, in the media store, taken at the given time (ms). */
	private void devicePhoto(String name, long taken) throws Exception {
		// An 800x600 JPEG in the app's external files dir, named after the title, with the same
		// width and height written into the media entry.
		File file = new File(context.getExternalFilesDir(null), name + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		MediaImageEntity image = new MediaImageEntity();
		image.setData(file.getPath());
		image.setTitle(name);
		image.setDateTaken(taken);
		image.setWidth(800);
		image.setHeight(600);
		new MediaImageDAO(context).insert(image);
	}

	/**
	 * Photo records of the last edited travel, sorted by row so index 0 is the first row of the
	 * album.
	 */
	private ArrayList<RecordEntity> photoRecords() {
		return new RecordDAO(context).query(null, "travelId = ? and type = ? order by row asc",
				new String[] { preferenceDAO.getLastEditTravelId(), "photo" }, null);
	}

	/**
	 * Counts the photos at the given place; equals is called on the argument, so a record with a
	 * null place name is simply not counted.
	 */
	private int placed(String placeName) {
		int count = 0;
		for (RecordEntity record : photoRecords())
			if (placeName.equals(record.getPlaceName()))
				count++;
		return count;
	}

	@Test
	public void addPhotosFromTheDevice() throws Exception {
		// The provider is registered under the authority "media" before any photo is inserted, so
		// devicePhoto's entries land in its table.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// Taken times in ms are the day's start in seconds times 1000 plus 3600000, which is one
		// hour; a is at day1, b one minute later, and c two days on, so the list shows two days.
		long day1 = StringUtils.convertYYMMDDtoSeconds("2013-05-01") * 1000L + 3600000L;
		long day2 = StringUtils.convertYYMMDDtoSeconds("2013-05-03") * 1000L + 3600000L;
		devicePhoto("a", day1);
		devicePhoto("b", day1 + 60000);
		devicePhoto("c", day2);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		Intent next = create("Coast", false);

		final AddPhotoListActivity photoList = Robolectric.buildActivity(AddPhotoListActivity.class, next).setup().get();
		final ListView days = (ListView) photoList.findViewById(R.id.photoListView);
		// Waits until both day rows are laid out and the older day's grid shows its two photos.
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return days.getChildCount() == 2
						&& ((GridView) days.getChildAt(1).findViewById(R.id.addPhotoListItemGridView)).getChildCount() == 2;
			}
		});
		// newest day first: the 3rd, then the 1st with its two photos; the whole 1st (one of them picked
		// before) and one of the 3rd
		GridView firstDay = (GridView) days.getChildAt(1).findViewById(R.id.addPhotoListItemGridView);
		// One photo of 05-01 is picked first, then the row's left button takes the whole day; the
		// result below is three records, not four, so the photo already picked is not added twice.
		firstDay.performItemClick(firstDay.getChildAt(0), 0, 0);
		days.getChildAt(1).findViewById(R.id.addPhotoListLeft).performClick();
		GridView third = (GridView) days.getChildAt(0).findViewById(R.id.addPhotoListItemGridView);
		third.performItemClick(third.getChildAt(0), 0, 0);
		photoList.findViewById(R.id.addPhotolistOKImageButton).performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return photoList.isFinishing();
			}
		});
		// OK leads to RelatedPhotoActivity, and the records come back by row with 05-01 first and
		// 05-03 last, while the travel's photo count becomes "3".
		next = shadowOf(photoList).getNextStartedActivity();
		assertEquals(RelatedPhotoActivity.class.getName(), next.getComponent().getClassName());
		ArrayList<RecordEntity> records = photoRecords();
		assertEquals(3, records.size());
		assertEquals("2013-05-01", records.get(0).getDay());
		assertEquals("2013-05-03", records.get(2).getDay());
		assertEquals("3", lastTravel().getPhotoCount());

		final RelatedPhotoActivity relate = Robolectric.buildActivity(RelatedPhotoActivity.class, next).setup().get();
		final ListView photos = (ListView) relate.findViewById(R.id.relate_photo);
		// One row per day.
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return photos.getChildCount() == 2;
			}
		});
		GridView first = (GridView) photos.getChildAt(0).findViewById(R.id.relatePhotoGridView);
		// a drag of the grid started twice leaves one floating view
		ShadowWindowManagerImpl windows = Shadow.extract(relate.getWindowManager());
		// Number of views in the window manager before the drag, the baseline both drag asserts
		// compare against.
		int shown = windows.getViews().size();
		DragGridView drag = new DragGridView(relate);
		drag.startDrag(first.getChildAt(0));
		drag.startDrag(first.getChildAt(0));
		assertEquals(shown + 1, windows.getViews().size());
		// and the drag's end removes it
		drag.stopDrag();
		assertEquals(shown, windows.getViews().size());
		// Selects the first photo of 05-01 and taps add place; the intent that tap starts is used
		// to build AddPlaceActivity below.
		first.performItemClick(first.getChildAt(0), 0, 0);
		relate.findViewById(R.id.addPlaceBtn).performClick();
		Intent addPlace = shadowOf(relate).getNextStartedActivity();
		// from the places Home cached, 杭 offers 杭州, which comes back with the server's coordinates
		new PlaceDAO(context).insert(new TravelService().invokePlaces(0));
		AddPlaceActivity place = Robolectric.buildActivity(AddPlaceActivity.class, addPlace).setup().get();
		((EditText) place.findViewById(R.id.contentEditText)).setText("杭");
		ListView suggestions = (ListView) place.findViewById(R.id.placeListView);
		assertEquals(1, suggestions.getAdapter().getCount());
		suggestions.performItemClick(null, 0, 0);
		place.findViewById(R.id.topRightImageButton).performClick();
		// The place screen answers OK with the photo's day, 2013-05-01; that result is handed back
		// to the relate screen, which puts the selected photo at the place.
		assertEquals(Activity.RESULT_OK, shadowOf(place).getResultCode());
		assertEquals("2013-05-01", shadowOf(place).getResultIntent().getStringExtra("day"));
		shadowOf(relate).receiveResult(addPlace, Activity.RESULT_OK, shadowOf(place).getResultIntent());
		assertEquals(1, placed("杭州"));
		RecordEntity hangzhou = new RecordDAO(context).getOne(null, "type = ? and placeName = ?", new String[] {
				"place", "杭州" });
		// The place record keeps the server's id and coordinates as strings.
		assertEquals("1003", hangzhou.getPlaceId());
		assertEquals("30.2741", hangzhou.getLat());
		assertEquals("120.1551", hangzhou.getLng());

		// the second photo of the day is dragged onto the place
		final ListView places = (ListView) relate.findViewById(R.id.relate_add);
		// Waits for the new place to show as one row in the places list.
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return places.getChildCount() == 1;
			}
		});
		first = (GridView) photos.getChildAt(0).findViewById(R.id.relatePhotoGridView);
		// A long press on the second photo starts the drag; the ACTION_UP below completes it.
		first.getOnItemLongClickListener().onItemLongClick(first, first.getChildAt(1), 1, 1);
		// to minus from turns the place row's screen position into the photo list's own
		// coordinates, and the extra 5 px puts the drop just inside that row.
		int[] from = new int[2];
		int[] to = new int[2];
		photos.getLocationOnScreen(from);
		places.getChildAt(0).getLocationOnScreen(to);
		long now = SystemClock.uptimeMillis();
		photos.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
				to[0] - from[0] + 5, to[1] - from[1] + 5, 0));
		// Both photos of 05-01 are now at the place, and the third row, the 05-03 photo, still has
		// an empty place name.
		assertEquals(2, placed("杭州"));
		assertEquals("", photoRecords().get(2).getPlaceName());
	}

	/**
	 * Sends one touch event at (5,5) in the view's coordinates, with the same down time and event
	 * time.
	 */
	private void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
	}

	private RecordEntity recordWithInfo(String info) {
		return new RecordDAO(context).getOne(null, "info = ?", new String[] { info });
	}

	@Test
	public void photoFromTheCamera() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// The first photo in the media table, so the gallery result below, row 1, resolves to it.
		devicePhoto("g", System.currentTimeMillis());
		// Every media source reports a 3000 ms duration and no preparation delay, so the voice
		// note can be played under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		// Two travels; the id of Alps is kept, and Fjords, made last, is the one the description
		// screen shows first.
		create("Alps", false);
		String alps = preferenceDAO.getLastEditTravelId();
		create("Fjords", false);

		ActivityController<CameraActivity> cameraController = Robolectric.buildActivity(CameraActivity.class).setup();
		CameraActivity camera = cameraController.get();
		// back from another app, the screen holds one preview
		cameraController.pause().resume();
		// After the pause and resume the container holds a single preview view.
		assertEquals(1, ((ViewGroup) camera.findViewById(R.id.cameraContainer)).getChildCount());
		camera.findViewById(R.id.cameraGalleryImageButton).performClick();
		Intent gallery = shadowOf(camera).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The gallery answers with row 1 of MediaProvider, after which the voice bar is shown.
		shadowOf(camera).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(View.VISIBLE, camera.findViewById(R.id.cameraVoiceBottomBar).getVisibility());
		// a voice note: recorded, played, deleted, recorded again
		View voice = camera.findViewById(R.id.cameraVoiceImageButton);
		TextView tip = (TextView) camera.findViewById(R.id.voiceTipTextView);
		assertEquals(View.VISIBLE, tip.getVisibility());
		// A down and an up on the voice button record a note, and its time text appears.
		touch(voice, MotionEvent.ACTION_DOWN);
		touch(voice, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.voiceTimeTextView).getVisibility());
		// After the first click the tip is not clickable, after the second it is again; a tap on
		// the tip then deletes the note and hides its time.
		voice.performClick();
		assertTrue(!tip.isClickable());
		voice.performClick();
		assertTrue(tip.isClickable());
		tip.performClick();
		assertEquals(View.GONE, camera.findViewById(R.id.voiceTimeTextView).getVisibility());
		camera.findViewById(R.id.cameraVoiceOkImageButton).performClick();
		// With the note deleted, OK starts the description screen with no voicePath.
		assertNull(shadowOf(camera).getNextStartedActivity().getStringExtra("voicePath"));
		// Recorded again, the next OK passes both a photo path to a file that exists and a voice
		// path.
		touch(voice, MotionEvent.ACTION_DOWN);
		touch(voice, MotionEvent.ACTION_UP);
		camera.findViewById(R.id.cameraVoiceOkImageButton).performClick();
		Intent describe = shadowOf(camera).getNextStartedActivity();
		String path = describe.getStringExtra("path");
		String voicePath = describe.getStringExtra("voicePath");
		assertTrue(new File(path).exists());
		assertNotNull(voicePath);

		final AddPhotoDescriptionActivity description = Robolectric.buildActivity(AddPhotoDescriptionActivity.class,
				describe).setup().get();
		TextView travelText = (TextView) description.findViewById(R.id.editTravelTextView);
		assertEquals("Fjords", travelText.getText().toString());
		description.findViewById(R.id.chooseTravelRelativeLayout).performClick();
		// populateItems lays out the rows so getChildAt works; the loop starts at position 1 and
		// clicks whichever row's travel is titled Alps.
		ListView travels = (ListView) description.findViewById(R.id.editTravelListView);
		shadowOf(travels).populateItems();
		for (int i = 1; i < travels.getAdapter().getCount(); i++)
			if (((TravelEntity) travels.getAdapter().getItem(i)).getTitle().equals("Alps"))
				travels.performItemClick(travels.getChildAt(i), i, i);
		assertEquals("Alps", travelText.getText().toString());
		((EditText) description.findViewById(R.id.contentEditText)).setText("Summit at dawn");
		description.findViewById(R.id.topRightImageButton).performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return description.isFinishing();
			}
		});
		// The saved record belongs to Alps, not to the Fjords shown at first, and keeps the photo
		// and voice paths it was given.
		RecordEntity record = recordWithInfo("Summit at dawn");
		assertEquals(alps, record.getTravelId());
		assertEquals(path, record.getPic());
		assertEquals(voicePath, record.getVoice());
		// lastTravel now reads Alps, the travel chosen on the screen, with a photo count of 1.
		assertEquals("1", lastTravel().getPhotoCount());

		// one photo with a caption, into the travel last chosen
		final AddPhotoActivity addPhoto = Robolectric.buildActivity(AddPhotoActivity.class,
				new Intent().putExtra("path", path)).setup().get();
		((EditText) addPhoto.findViewById(R.id.contentEditText)).setText("Caption");
		addPhoto.findViewById(R.id.photoAddOKImageButton).performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return addPhoto.isFinishing();
			}
		});
		// AddPhotoActivity puts the captioned photo into Alps too, and its count rises to 2.
		assertEquals(alps, recordWithInfo("Caption").getTravelId());
		assertEquals("2", lastTravel().getPhotoCount());
	}

	@Test
	public void describedPhotoGoesOnceIntoTheTravelShown() throws Exception {
		create("Dunes", false);
		String dunes = preferenceDAO.getLastEditTravelId();
		// the id kept is of a travel no longer here
		preferenceDAO.setLastEditTravelId("local_gone");
		// The description screen opens while the kept id points at no stored travel, and it shows
		// Dunes.
		AddPhotoDescriptionActivity description = Robolectric.buildActivity(AddPhotoDescriptionActivity.class,
				new Intent().putExtra("path", context.getExternalFilesDir(null) + "/d.jpg")).setup().get();
		assertEquals("Dunes", ((TextView) description.findViewById(R.id.editTravelTextView)).getText().toString());
		((EditText) description.findViewById(R.id.contentEditText)).setText("Sand");
		// OK tapped twice quickly
		View ok = description.findViewById(R.id.topRightImageButton);
		// Each tap is a down and an up followed by draining the main looper, so the second tap
		// arrives after the first has been handled; exactly one Sand record must result, in Dunes.
		for (int i = 0; i < 2; i++) {
			touch(ok, MotionEvent.ACTION_DOWN);
			touch(ok, MotionEvent.ACTION_UP);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Waits for the loads the taps started before the records are read.
		ServerTestSupport.waitForLoads();
		ArrayList<RecordEntity> saved = new RecordDAO(context).query(null, "info = ?", new String[] { "Sand" }, null);
		assertEquals(1, saved.size());
		assertEquals(dunes, saved.get(0).getTravelId());
	}

	/** An album takes 100 photos at most, whatever the screen's density. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void albumPhotoLimit() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		long day1 = StringUtils.convertYYMMDDtoSeconds("2013-05-01") * 1000L + 3600000L;
		// The one real file; the entries below all point at it.
		devicePhoto("a", day1);
		// 101 more entries on day1, one second apart, so 05-01 holds 102 photos, the count the
		// wait below expects.
		for (int i = 0; i < 101; i++) {
			MediaImageEntity image = new MediaImageEntity();
			image.setData(context.getExternalFilesDir(null) + "/a.jpg");
			image.setDateTaken(day1 + i * 1000);
			new MediaImageDAO(context).insert(image);
		}
		// b and c fall 86400000 ms (24 h) and 86460000 ms (24 h plus one minute) after day1, so
		// the next day holds two photos and is row 0.
		devicePhoto("b", day1 + 86400000L);
		devicePhoto("c", day1 + 86460000L);
		create("Deserts", false);
		TravelEntity travel = lastTravel();
		// The photo count is set to 99 locally, so adding even the two photos of row 0 gives 101,
		// past the limit of 100.
		travel.setPhotoCount("99");
		new TravelDAO(context).update(travel, "id = ?", new String[] { travel.getId() });

		final AddPhotoListActivity photoList = Robolectric.buildActivity(AddPhotoListActivity.class).setup().get();
		final ListView days = (ListView) photoList.findViewById(R.id.photoListView);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return days.getChildCount() == 2
						&& ((GridView) days.getChildAt(1).findViewById(R.id.addPhotoListItemGridView)).getChildCount() == 102;
			}
		});
		// two photos into an album of 99
		days.getChildAt(0).findViewById(R.id.addPhotoListLeft).performClick();
		// Refused: the toast shows and no photo record is stored.
		photoList.findViewById(R.id.addPhotolistOKImageButton).performClick();
		ServerTestSupport.waitForLoads();
		assertEquals("纪念册照片太多了，新建一个纪念册吧:)", ShadowToast.getTextOfLatestToast());
		assertEquals(0, photoRecords().size());
		// 102 photos, of which the dialog offers to add 100
		days.getChildAt(0).findViewById(R.id.addPhotoListLeft).performClick();
		// Row 1's left button takes the whole 102-photo day before OK is tapped again.
		days.getChildAt(1).findViewById(R.id.addPhotoListLeft).performClick();
		photoList.findViewById(R.id.addPhotolistOKImageButton).performClick();
		// The toast shadow is cleared first, so the toast checked next comes from the dialog's add
		// and not from the earlier refusal.
		ShadowToast.reset();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ServerTestSupport.waitForLoads();
		assertEquals("纪念册照片太多了，新建一个纪念册吧:)", ShadowToast.getTextOfLatestToast());
		assertEquals(0, photoRecords().size());
	}

	/**
	 * Builds an unsaved record of type 6 for the last edited travel. Its time is the day's start
	 * in seconds plus 3600, its cTime is now in seconds, and its pic is a path named after the
	 * info under the external files dir; syncWithTheServer relies on that name to match
	 * devicePhoto's file.
	 */
	private RecordEntity newPhoto(String day, String info) {
		RecordEntity record = new RecordEntity();
		record.setRecordType(6);
		record.setTravelId(preferenceDAO.getLastEditTravelId());
		record.setUserId(preferenceDAO.getLoginUserId());
		record.setDay(day);
		record.setTime(StringUtils.convertYYMMDDtoSeconds(day) + 3600 + "");
		record.setcTime(System.currentTimeMillis() / 1000 + "");
		record.setPic(context.getExternalFilesDir(null) + "/" + info + ".jpg");
		record.setInfo(info);
		record.setWidth(800);
		record.setHeight(600);
		return record;
	}

	/**
	 * The local record with this id, or null once it is deleted, as the photo delete below checks.
	 */
	private RecordEntity record(String id) {
		return new RecordDAO(context).getOne(null, "id = ?", new String[] { id });
	}

	/**
	 * Takes the intent the screen started last, checks it targets the expected class, and builds
	 * that screen from it.
	 */
	private <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Polls until the screen is finishing; editors finish once their save or delete is done.
	 */
	private void waitFinished(final Activity activity) throws Exception {
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return activity.isFinishing();
			}
		});
	}

	@Test
	public void editMyTravel() throws Exception {
		// Mobile, so the travel stays local and create leads to the detail screen.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		Intent detail = create("Rivers", false);
		RecordDAO recordDAO = new RecordDAO(context);
		// The photo and a place on 2013-06-01 are stored straight through RecordDAO; the photo's
		// id is read after insertRecord, which fills it in, while the place gets its id from
		// getNewLocalId before insertPlace.
		RecordEntity photo = newPhoto("2013-06-01", "Bridge");
		recordDAO.insertRecord(photo);
		recordDAO.updateTravel(photo.getTravelId());
		RecordEntity place = new RecordEntity();
		place.setRecordType(2);
		place.setTravelId(photo.getTravelId());
		place.setUserId(photo.getUserId());
		place.setPlaceId("0");
		place.setPlaceName("Old Town");
		place.setDay("2013-06-01");
		place.setTime(StringUtils.convertYYMMDDtoSeconds("2013-06-01") + "");
		place.setId(recordDAO.getNewLocalId());
		recordDAO.insertPlace(place);

		ActivityController<MineTravelDetailSimpleActivity> mineController = Robolectric.buildActivity(
				MineTravelDetailSimpleActivity.class, detail).setup();
		MineTravelDetailSimpleActivity mine = mineController.get();
		final ListView list = (ListView) mine.findViewById(R.id.detail_ListView);
		// the day, the photo and the place, and the end row
		assertEquals(4, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		// a text after the photo, as the plus menu opens it from this list
		int photoAt = -1;
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++)
			if (photo.getId().equals(((RecordEntity) list.getAdapter().getItem(i)).getId()))
				photoAt = i;
		// AddTextActivity is given the photo's row as position, and the new text is stored on the
		// photo's day in the row right after it.
		AddTextActivity addText = Robolectric.buildActivity(AddTextActivity.class, new Intent()
				.putExtra("position", record(photo.getId()).getRow()).putExtra("isMineEdit", true)).setup().get();
		((EditText) addText.findViewById(R.id.contentEditText)).setText("Rain all day");
		addText.findViewById(R.id.topRightImageButton).performClick();
		RecordEntity text = recordWithInfo("Rain all day");
		assertEquals("2013-06-01", text.getDay());
		assertEquals(record(photo.getId()).getRow() + 1, text.getRow());

		// the list opens the photo editor; text and place editors take the record id
		list.performItemClick(list.getChildAt(photoAt), photoAt, photoAt);
		// Tapping the photo row opened PhotoEditActivity; its save renames the photo.
		final PhotoEditActivity photoEdit = open(mine, PhotoEditActivity.class);
		((EditText) photoEdit.findViewById(R.id.contentEditText)).setText("Stone bridge");
		photoEdit.findViewById(R.id.photoRightImageButton).performClick();
		waitFinished(photoEdit);
		assertEquals("Stone bridge", record(photo.getId()).getInfo());
		// The text and place editors are built straight from a recordId extra.
		TextEditActivity textEdit = Robolectric.buildActivity(TextEditActivity.class,
				new Intent().putExtra("recordId", text.getId())).setup().get();
		((EditText) textEdit.findViewById(R.id.contentEditText)).setText("Sun at last");
		textEdit.findViewById(R.id.topRightImageButton).performClick();
		assertEquals("Sun at last", record(text.getId()).getInfo());
		PlaceAddCommentActivity comment = Robolectric.buildActivity(PlaceAddCommentActivity.class,
				new Intent().putExtra("recordId", place.getId())).setup().get();
		((RatingBar) comment.findViewById(R.id.placeStarButtonView)).setRating(4);
		((EditText) comment.findViewById(R.id.contentEditText)).setText("Narrow lanes");
		comment.findViewById(R.id.topRightImageButton).performClick();
		// The rating bar value is stored as evaluate, and the text as info.
		assertEquals(4, record(place.getId()).getEvaluate());
		assertEquals("Narrow lanes", record(place.getId()).getInfo());

		// the editor panel: title, cover, who may see it, preview
		mine.findViewById(R.id.editorSetTitleTextView).performClick();
		EditTravelTitleActivity title = open(mine, EditTravelTitleActivity.class);
		((EditText) title.findViewById(R.id.contentTitleEditText)).setText("Rivers and rain");
		title.findViewById(R.id.okTitleImageButton).performClick();
		// The first cover in the grid is the album's only photo, so the travel's cover becomes its
		// pic.
		mine.findViewById(R.id.editorSetCoverTextView).performClick();
		EditTravelCoverActivity cover = open(mine, EditTravelCoverActivity.class);
		GridView covers = (GridView) cover.findViewById(R.id.setPhotoCoverGridView);
		shadowOf(covers).populateItems();
		covers.performItemClick(covers.getChildAt(0), 0, 0);
		mine.findViewById(R.id.editorSetAuthorityTextView).performClick();
		// The self button on the authority screen sets the travel's status to "1".
		open(mine, EditTravelAuthorityActivity.class).findViewById(R.id.setSelfButton).performClick();
		TravelEntity travel = lastTravel();
		assertEquals("Rivers and rain", travel.getTitle());
		assertEquals(photo.getPic(), travel.getCover());
		assertEquals("1", travel.getStatus());
		// back on the travel, its new title shows, and the share confirmation keeps it
		mineController.pause().resume();
		assertEquals("Rivers and rain", ((TextView) mine.findViewById(R.id.detal_title_TextView)).getText()
				.toString());
		// editorAddTextView opens a confirm dialog; confirming it leaves the edited title and
		// cover in place.
		mine.findViewById(R.id.editorAddTextView).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Rivers and rain", lastTravel().getTitle());
		assertEquals(photo.getPic(), lastTravel().getCover());
		// Preview opens TravelDetailSimpleActivity with isBrowser set to true.
		mine.findViewById(R.id.editorBrowserPageTextview).performClick();
		Intent preview = shadowOf(mine).getNextStartedActivity();
		assertEquals(TravelDetailSimpleActivity.class.getName(), preview.getComponent().getClassName());
		assertTrue(preview.getBooleanExtra("isBrowser", false));

		// the photo is deleted, then the travel
		final PhotoEditActivity photoDelete = Robolectric.buildActivity(PhotoEditActivity.class,
				new Intent().putExtra("recordId", photo.getId())).setup().get();
		// Deleting the photo also goes through a confirm dialog, and the record is gone once the
		// editor finishes.
		photoDelete.findViewById(R.id.photoDeleteImageButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFinished(photoDelete);
		assertNull(record(photo.getId()));
		// Deleting the travel finishes the detail screen and removes the local travel, so
		// lastTravel is null.
		mine.findViewById(R.id.editorDeleteTextview).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return true;
			}
		});
		assertTrue(mine.isFinishing());
		assertNull(lastTravel());
	}

	@Test
	public void renameInTheTitleDialog() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		create("Hills", false);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// a travel the server does not hold yet keeps its title, with a message
		rename(new TravelTitleDialog(activity), "Lakes");
		// The rename fails while the travel exists only here: a toast, and the title stays Hills.
		assertEquals("尴尬！更新失败", ShadowToast.getTextOfLatestToast());
		assertEquals("Hills", lastTravel().getTitle());
		// once sent, it takes the new title, and both dialogs close
		sync(allSent);
		// After the sync, a new dialog renames the travel and both it and its inner AlertDialog
		// are closed.
		TravelTitleDialog dialog = new TravelTitleDialog(activity);
		AlertDialog inner = rename(dialog, "Hills and lakes");
		assertEquals("Hills and lakes", lastTravel().getTitle());
		assertFalse(dialog.isShowing() || inner.isShowing());
	}

	/**
	 * Shows the dialog, types into the AlertDialog it shows, fires the OK button with a bare
	 * ACTION_UP touch rather than a click, then waits for loads before the caller checks.
	 */
	private AlertDialog rename(TravelTitleDialog dialog, String title) throws Exception {
		dialog.show();
		AlertDialog inner = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) inner.findViewById(R.id.contentTitleEditText)).setText(title);
		inner.findViewById(R.id.okTitleImageButton).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		ServerTestSupport.waitForLoads();
		return inner;
	}

	/** One run of the sync service, waited for until the condition holds and the run has ended. */
	private void sync(ServerTestSupport.Condition done) throws Exception {
		// handleIntent runs the service's handler on the test thread, but the waits show work
		// still going on after it returns. So the test polls the condition and then the static
		// isSync flag, every 50 ms, until the run ends.
		Robolectric.buildIntentService(TravelUpdateService.class, new Intent()).handleIntent();
		ServerTestSupport.waitFor(done);
		while (TravelUpdateService.isSync)
			Thread.sleep(50);
	}

	/**
	 * True when no local record or travel has a state other than "0"; in these tests states 1, 2
	 * and 3 follow a create, an edit and a delete made here.
	 */
	private final ServerTestSupport.Condition allSent = new ServerTestSupport.Condition() {
		public boolean holds() {
			return new RecordDAO(context).query(null, "state <> ?", new String[] { "0" }, null).size() == 0
					&& new TravelDAO(context).query(null, "state <> ?", new String[] { "0" }, null).size() == 0;
		}
	};

	@Test
	public void syncWithTheServer() throws Exception {
		// The provider must be registered for devicePhoto's insert below.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		create("Islands", false);
		String localId = preferenceDAO.getLastEditTravelId();
		RecordDAO recordDAO = new RecordDAO(context);
		// The photo's file: newPhoto names the pic after its info, so "Beach" points at this JPEG.
		devicePhoto("Beach", System.currentTimeMillis());
		RecordEntity photo = newPhoto("2013-07-01", "Beach");
		recordDAO.insertRecord(photo);
		// A text record built the same way: type 7 and no pic.
		RecordEntity text = newPhoto("2013-07-01", "Windy");
		text.setRecordType(7);
		text.setPic("");
		recordDAO.insertRecord(text);
		recordDAO.updateTravel(localId);

		// The first run ends when no record is left with a local_ id.
		sync(new ServerTestSupport.Condition() {
			public boolean holds() {
				return new RecordDAO(context).query(null, "id like ?", new String[] { "local_%" }, null).size() == 0;
			}
		});
		// the cover taken from the server's copy of the photo goes in a second run
		sync(allSent);
		// The preference's last edited id has moved from the local_ id to the server's id.
		String travelId = preferenceDAO.getLastEditTravelId();
		assertTrue(!travelId.equals(localId) && !travelId.startsWith("local_"));
		assertEquals(0, recordDAO.query(null, "id like ?", new String[] { "local_%" }, null).size());
		TravelService service = new TravelService();
		String session = preferenceDAO.getSessionId();
		TravelEntity remote = service.invokeTravel(travelId);
		assertEquals("Islands", remote.getTitle());
		assertEquals("1", remote.getPhotoCount());
		assertTrue(remote.getCover().startsWith("/Public/pic/"));
		// The server's cover equals the pic of the synced photo record, which is found through its
		// old local id in localId.
		assertEquals(recordDAO.getOne(null, "localId = ?", new String[] { photo.getId() }).getPic(), remote.getCover());

		// edited and deleted here, then sent
		TravelEntity travel = lastTravel();
		// The travel and the text are edited and marked state 2, and the photo is deleted locally;
		// the run after that sends all three.
		travel.setTitle("Islands in spring");
		travel.setState(2);
		new TravelDAO(context).update(travel, "id = ?", new String[] { travelId });
		RecordEntity syncedText = recordDAO.getOne(null, "localId = ?", new String[] { text.getId() });
		syncedText.setInfo("Calm");
		syncedText.setState(2);
		recordDAO.update(syncedText, "id = ?", new String[] { syncedText.getId() });
		recordDAO.delete(recordDAO.getOne(null, "localId = ?", new String[] { photo.getId() }));
		sync(allSent);
		assertEquals("Islands in spring", service.invokeTravel(travelId).getTitle());
		// The server now holds no photo and exactly one text, which reads Calm.
		ArrayList<RecordEntity> records = service.invokeRecords(session, travelId, "1");
		int texts = 0;
		for (RecordEntity record : records) {
			assertTrue(!"photo".equals(record.getType()));
			if ("text".equals(record.getType())) {
				assertEquals("Calm", record.getInfo());
				texts++;
			}
		}
		assertEquals(1, texts);

		// the travel deleted here goes from the server too
		DeleteTravelDialog delete = new DeleteTravelDialog(
				Robolectric.buildActivity(Activity.class).setup().get(), lastTravel());
		// Confirming the dialog only marks the travel state 3 locally. The next sync removes it
		// from the server and removes it and its records here.
		delete.show();
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, lastTravel().getState());
		sync(new ServerTestSupport.Condition() {
			public boolean holds() {
				return lastTravel() == null;
			}
		});
		assertEquals(0, service.invokeMyTravels(session, 10, 1).size());
		assertEquals(0, recordDAO.query(null, "travelId = ?", new String[] { travelId }, null).size());
	}

	@Test
	public void twoStartsCloseTogetherSendEachTravelOnce() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		create("Deserts", false);
		create("Steppes", false);
		create("Glaciers", false);
		// the service handles both starts, one after the other, on its thread
		IntentServiceController<TravelUpdateService> controller = Robolectric.buildIntentService(
				TravelUpdateService.class, new Intent());
		controller.handleIntent();
		controller.handleIntent();
		ServerTestSupport.waitFor(allSent);
		while (TravelUpdateService.isSync)
			Thread.sleep(50);
		ServerTestSupport.settle(500);
		// Two starts, three travels: each was sent once, so the server lists exactly three.
		assertEquals(3, new TravelService().invokeMyTravels(preferenceDAO.getSessionId(), 10, 1).size());
		// the sync's threads end with it
		assertTrue(((ExecutorService) ReflectionHelpers.getField(controller.get(), "httpManager")).isTerminated());
	}
}
