package com.melmezo.travel.activity;

import static org.junit.Assert.assertEquals;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.melmezo.travel.R;
import com.melmezo.travel.ServerTestSupport;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.MediaImageDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.entity.MediaImageEntity;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.TravelEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WritingJobsTest {
	private Context context;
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

	private void setNetwork(int type) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Creates a travel on the create screen; answers the screen it goes on to. */
	private Intent create(final String title, boolean self) throws Exception {
		final CreateTravelActivity activity = Robolectric.buildActivity(CreateTravelActivity.class).setup().get();
		if (self)
			activity.findViewById(R.id.setSelfButton).performClick();
		((EditText) activity.findViewById(R.id.create_name_EditText)).setText(title);
		activity.findViewById(R.id.create_ok_ImageButton).performClick();
		if (title.length() == 0) {
			ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
				public boolean holds() {
					return true;
				}
			});
			assertNull(shadowOf(activity).getNextStartedActivity());
			return null;
		}
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return activity.isFinishing();
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	private TravelEntity lastTravel() {
		return new TravelDAO(context).getOne(null, "id = ?", new String[] { preferenceDAO.getLastEditTravelId() });
	}

	@Test
	public void createTravel() throws Exception {
		assertNull(create("", false));
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		Intent next = create("Lakes", true);
		assertEquals(MineTravelDetailSimpleActivity.class.getName(), next.getComponent().getClassName());
		TravelEntity travel = lastTravel();
		assertEquals("Lakes", travel.getTitle());
		assertEquals("1", travel.getStatus());
		assertEquals(1, travel.getState());
		assertTrue(travel.getId().startsWith("local_"));
		setNetwork(ConnectivityManager.TYPE_WIFI);
		next = create("Hills", false);
		assertEquals(AddPhotoListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", lastTravel().getStatus());
	}

	/** The device's media store: one images table, as the app reads and writes it. */
	public static class MediaProvider extends ContentProvider {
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
			return "image/jpeg";
		}
	}

	/** A jpeg on the device, in the media store, taken at the given time (ms). */
	private void devicePhoto(String name, long taken) throws Exception {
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

	private ArrayList<RecordEntity> photoRecords() {
		return new RecordDAO(context).query(null, "travelId = ? and type = ? order by row asc",
				new String[] { preferenceDAO.getLastEditTravelId(), "photo" }, null);
	}

	private View gridChild(ListView list, int row, int gridId, int index) {
		return ((GridView) list.getChildAt(row).findViewById(gridId)).getChildAt(index);
	}

	@Test
	public void addPhotosFromTheDevice() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		long day1 = StringUtils.convertYYMMDDtoSeconds("2013-05-01") * 1000L + 3600000L;
		long day2 = StringUtils.convertYYMMDDtoSeconds("2013-05-03") * 1000L + 3600000L;
		devicePhoto("a", day1);
		devicePhoto("b", day1 + 60000);
		devicePhoto("c", day2);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		Intent next = create("Coast", false);

		final AddPhotoListActivity photoList = Robolectric.buildActivity(AddPhotoListActivity.class, next).setup().get();
		final ListView days = (ListView) photoList.findViewById(R.id.photoListView);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return days.getChildCount() == 2
						&& ((GridView) days.getChildAt(1).findViewById(R.id.addPhotoListItemGridView)).getChildCount() == 2;
			}
		});
		// newest day first: the 3rd, then the 1st with its two photos; the whole 1st and one of the 3rd
		days.getChildAt(1).findViewById(R.id.addPhotoListLeft).performClick();
		GridView third = (GridView) days.getChildAt(0).findViewById(R.id.addPhotoListItemGridView);
		third.performItemClick(third.getChildAt(0), 0, 0);
		photoList.findViewById(R.id.addPhotolistOKImageButton).performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return photoList.isFinishing();
			}
		});
		next = shadowOf(photoList).getNextStartedActivity();
		assertEquals(RelatedPhotoActivity.class.getName(), next.getComponent().getClassName());
		ArrayList<RecordEntity> records = photoRecords();
		assertEquals(3, records.size());
		assertEquals("2013-05-01", records.get(0).getDay());
		assertEquals("2013-05-03", records.get(2).getDay());
		assertEquals("3", lastTravel().getPhotoCount());

		final RelatedPhotoActivity relate = Robolectric.buildActivity(RelatedPhotoActivity.class, next).setup().get();
		final ListView photos = (ListView) relate.findViewById(R.id.relate_photo);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return photos.getChildCount() == 2;
			}
		});
		GridView first = (GridView) photos.getChildAt(0).findViewById(R.id.relatePhotoGridView);
		first.performItemClick(first.getChildAt(0), 0, 0);
		relate.findViewById(R.id.addPlaceBtn).performClick();
		Intent addPlace = shadowOf(relate).getNextStartedActivity();
		AddPlaceActivity place = Robolectric.buildActivity(AddPlaceActivity.class, addPlace).setup().get();
		((EditText) place.findViewById(R.id.contentEditText)).setText("Harbour");
		place.findViewById(R.id.topRightImageButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(place).getResultCode());
		assertEquals("2013-05-01", shadowOf(place).getResultIntent().getStringExtra("day"));
		shadowOf(relate).receiveResult(addPlace, Activity.RESULT_OK, shadowOf(place).getResultIntent());
		assertEquals("Harbour", photoRecords().get(0).getPlaceName());

		// the second photo of the day is dragged onto the place
		final ListView places = (ListView) relate.findViewById(R.id.relate_add);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return places.getChildCount() == 1;
			}
		});
		first = (GridView) photos.getChildAt(0).findViewById(R.id.relatePhotoGridView);
		first.getOnItemLongClickListener().onItemLongClick(first, first.getChildAt(1), 1, 1);
		int[] from = new int[2];
		int[] to = new int[2];
		photos.getLocationOnScreen(from);
		places.getChildAt(0).getLocationOnScreen(to);
		long now = SystemClock.uptimeMillis();
		photos.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
				to[0] - from[0] + 5, to[1] - from[1] + 5, 0));
		records = photoRecords();
		assertEquals("Harbour", records.get(1).getPlaceName());
		assertNull(records.get(2).getPlaceName());
	}
}
