/*
 * Robolectric tests that drive the footprint page against a stub server, which is started and
 * logged into before each test and stopped after it. Each test seeds tracks straight through
 * TravelService and opens the page with openHome. It then taps, clicks and hands back activity
 * results. It checks the page's list adapter, map markers, started intents and toasts, and it
 * reads the server's copy back through serverTracks or the local DAOs. Work the page does in the
 * background is awaited with waitFor conditions rather than assumed finished.
 */
package com.melmezo.travel.activity;

import static com.melmezo.travel.ServerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.melmezo.travel.R;
import com.melmezo.travel.ServerTestSupport;
import com.melmezo.travel.common.adapter.TrackListAdapter;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.TrackDAO;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.entity.TrackEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FootprintJobsTest {
	/**
	 * Set fresh in setUp for every test; its user id and session id are used both to open the page
	 * and to seed or read tracks.
	 */
	private LoginEntity login;
	/**
	 * Talks to the stub server directly, so seeding and read-back do not depend on the page under
	 * test.
	 */
	private TravelService service = new TravelService();

	@Before
	public void setUp() throws Exception {
		// Runs before the login below, so the session comes from the freshly started server.
		ServerTestSupport.startServer();
		login = ServerTestSupport.logIn(RuntimeEnvironment.getApplication(), "walker");
	}

	@After
	public void tearDown() {
		ServerTestSupport.stopServer();
	}

	/** The footprint page as MineActivity opens it. */
	private TrackZoneHomeAcitivity openHome(final int tracks) throws Exception {
		// Carries the logged-in user's id and face as extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackZoneHomeAcitivity.class);
		intent.putExtra("userId", login.getUser().getId());
		intent.putExtra("userFace", login.getUser().getFace());
		// Robolectric's setup() drives the activity through create, start and resume before any
		// view is looked up.
		final TrackZoneHomeAcitivity home = Robolectric.buildActivity(TrackZoneHomeAcitivity.class, intent).setup().get();
		// the page loads its footprints twice (at start and once the map is laid out): both have arrived
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Both parts are needed: the count can already match after the first load while
				// the second is still running. For example, openHome(2) returns only once two rows
				// are shown and LOADS_DONE holds.
				return adapter(home).getCount() == tracks && ServerTestSupport.LOADS_DONE.holds();
			}
		});
		return home;
	}

	private static TrackListAdapter adapter(Activity home) {
		ListView list = (ListView) home.findViewById(R.id.track_list);
		// The list has header and footer views, so its adapter is a HeaderViewListAdapter. Rows
		// therefore start at position 1, and the footer is the last position.
		return (TrackListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static AMap map(Activity home) {
		return ((MapView) home.findViewById(R.id.map)).getMap();
	}

	private ArrayList<TrackEntity> serverTracks() {
		// Reads the user's tracks as the server holds them, independent of what the page shows.
		return service.invokeTrack(login.getUser().getId(), 99, 1);
	}

	/**
	 * Writes a 64x48 JPEG to a temp file. When lat is given, it adds GPS latitude, longitude and a
	 * fixed capture time in EXIF rational form, e.g. "22/1,17/1,0/1" is 22°17'0", about 22.283.
	 */
	private static File jpeg(String lat, String lng) throws Exception {
		File file = File.createTempFile("photo", ".jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		if (lat != null) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lng);
			// Later compared as epoch seconds against the dropped footprint's bTime.
			exif.setAttribute(ExifInterface.TAG_DATETIME, "2013:05:01 10:20:30");
			exif.saveAttributes();
		}
		return file;
	}

	/**
	 * A DOWN then an UP at (5,5), 50 ms apart, gives touch listeners a whole gesture, which
	 * performClick would not deliver.
	 */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void listsFootprintsAndOpensOneFromItsMarker() throws Exception {
		// West Lake has the earlier time (1367000000 against 1368000000) and is expected in row 0.
		service.invokeAddTrack(login.getSessionId(), "West Lake", "boat ride", "30.25", "120.15", "1367000000", "4");
		service.invokeAddTrack(login.getSessionId(), "Bund", "night walk", "31.24", "121.49", "1368000000", "5");
		final TrackZoneHomeAcitivity home = openHome(2);
		assertEquals("West Lake", adapter(home).getList().get(0).getAddress());

		tap(home.findViewById(R.id.change_view));
		// Runs the work the map face posted to the main looper before its markers are counted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, map(home).getMarkers().size());
		// Marker 1 is expected to be Bund's; the started intent carries that TrackEntity as the
		// serializable extra "target".
		map(home).performMarkerClick(map(home).getMarkers().get(1));
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(TrackNodeShowActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Bund", ((TrackEntity) opened.getSerializableExtra("target")).getAddress());

		// Back on the list face the add button opens the add-point screen again.
		tap(home.findViewById(R.id.change_view));
		home.findViewById(R.id.add_track_node).performClick();
		assertEquals(AddTrackPointActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent()
				.getClassName());

		// Deleting the footprint opened from its marker takes its own row off the list.
		TrackNodeShowActivity show = Robolectric.buildActivity(TrackNodeShowActivity.class, opened).setup().get();
		// The confirmation dialog that follows is answered with its positive button.
		show.findViewById(R.id.track_node_show_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// No result is handed back to home here, so this waits on home's own update after the
		// deletion.
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return adapter(home).getCount() == 1;
			}
		});
		assertEquals("West Lake", adapter(home).getList().get(0).getAddress());
	}

	@Test
	public void addsAFootprint() throws Exception {
		final TrackZoneHomeAcitivity home = openHome(0);
		ListView list = (ListView) home.findViewById(R.id.track_list);
		// The footer is the last position of the wrapping adapter, so with no tracks it sits right
		// after the header.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.findViewById(R.id.add_node_to_tracklist).performClick();
		Intent ask = shadowOf(home).getNextStartedActivity();
		// The request code must be ADD_TRACK_POINT so that the result passed back at receiveResult
		// reaches the add-point handling.
		assertEquals(TrackZoneHomeAcitivity.ADD_TRACK_POINT, shadowOf(home).getNextStartedActivityForResult().requestCode);

		AddTrackPointActivity add = Robolectric.buildActivity(AddTrackPointActivity.class, ask).setup().get();
		((EditText) add.findViewById(R.id.add_track_name)).setText("Summer Palace");
		((EditText) add.findViewById(R.id.track_snippet)).setText("rowing");
		((RatingBar) add.findViewById(R.id.track_rate_bar)).setRating(3);
		// Submitting should finish with RESULT_OK; its result intent is then delivered to home as
		// the answer to ask.
		add.findViewById(R.id.submitImageViewButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		shadowOf(home).receiveResult(ask, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Waits until the user's local record counts one track and the page's reloads are
				// done, so the adapter check below is not early.
				return new UserDAO(home).getOne(null, "id = ?", new String[] { login.getUser().getId() })
						.getTrackCount() == 1 && ServerTestSupport.LOADS_DONE.holds();
			}
		});
		assertEquals(1, adapter(home).getCount());
		TrackEntity saved = serverTracks().get(0);
		assertEquals("Summer Palace", saved.getAddress());
		assertEquals("rowing", saved.getTitle());
		// The rating of 3 reaches the server as the string "3".
		assertEquals("3", saved.getEvaluate());
		// The new track is also stored locally under the id the server gave it.
		assertNotNull(new TrackDAO(home).getOne(null, "id = ?", new String[] { saved.getId() }));
	}

	@Test
	public void addsGalleryPhotosToAFootprintAndToTheMap() throws Exception {
		service.invokeAddTrack(login.getSessionId(), "Tower", "view", "40.0", "116.0", "1367000000", "4");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final TrackZoneHomeAcitivity home = openHome(1);
		ListView list = (ListView) home.findViewById(R.id.track_list);
		// Position 1 is the first track row, behind the header.
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.track_node_photo).performClick();
		Intent pick = shadowOf(home).getNextStartedActivity();
		// A photo without EXIF data, answered as a file URI.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(null, null))));
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return adapter(home).getList().get(0).getPhotoList() != null
						&& adapter(home).getList().get(0).getPhotoList().size() == 1;
			}
		});
		// The server also has the photo attached to that track.
		assertEquals(1, serverTracks().get(0).getPhotoList().size());

		// On the map face the add button drops a photo as a new point where it was taken.
		tap(home.findViewById(R.id.change_view));
		waitFor(ServerTestSupport.LOADS_DONE);
		home.findViewById(R.id.add_track_node).performClick();
		Intent drop = shadowOf(home).getNextStartedActivity();
		// On the map face the add button opens a picker with ACTION_PICK.
		assertEquals(Intent.ACTION_PICK, drop.getAction());
		shadowOf(home).receiveResult(drop, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(jpeg("22/1,17/1,0/1", "114/1,10/1,0/1"))));
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return serverTracks().size() == 2;
			}
		});
		TrackEntity dropped = serverTracks().get(1);
		assertEquals(1, dropped.getPhotoList().size());
		// 22/1,17/1,0/1 gives 22 + 17/60 ≈ 22.283, checked to within 0.01.
		assertEquals(22.283, Double.parseDouble(dropped.getLat()), 0.01);
		// The EXIF time is parsed in the default time zone, divided down to seconds and joined
		// with "" to compare as a string.
		assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2013:05:01 10:20:30").getTime() / 1000 + "",
				dropped.getbTime());
		// the photo's own marker opens no footprint
		List<Marker> markers = map(home).getMarkers();
		// The newest marker is the dropped photo's; clicking it returns false and starts no
		// activity.
		assertFalse(map(home).performMarkerClick(markers.get(markers.size() - 1)));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/** Drops a picked photo on the map face. */
	private void drop(TrackZoneHomeAcitivity home, Uri photo) {
		// Assumes the map face is shown. The very next started intent is answered with RESULT_OK
		// and the photo URI.
		home.findViewById(R.id.add_track_node).performClick();
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
	}

	@Test
	public void dropsAGalleryPhotoWithoutADateAndReportsWhatFails() throws Exception {
		service.invokeAddTrack(login.getSessionId(), "Tower", "view", "40.0", "116.0", "1367000000", "4");
		final TrackZoneHomeAcitivity home = openHome(1);
		tap(home.findViewById(R.id.change_view));
		waitFor(ServerTestSupport.LOADS_DONE);
		// The gallery answers with its content URI; the photo has a place but no date.
		File photo = jpeg("22/1,17/1,0/1", "114/1,10/1,0/1");
		ExifInterface exif = new ExifInterface(photo.getPath());
		// Clears the capture time, so only the place remains.
		exif.setAttribute(ExifInterface.TAG_DATETIME, null);
		exif.saveAttributes();
		// Registers the test provider under the media authority, so the insert below returns a
		// content URI whose DATA column points at the photo file.
		Robolectric.setupContentProvider(WritingJobsTest.MediaProvider.class, "media");
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, photo.getPath());
		drop(home, home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return serverTracks().size() == 2;
			}
		});
		// undated, it comes first
		assertEquals(22.283, Double.parseDouble(serverTracks().get(0).getLat()), 0.01);

		// A photo that can't be read, or without a place where the phone has no fix, adds no marker.
		int markers = map(home).getMarkers().size();
		// A path with nothing behind it makes reading fail, which is reported with the toast
		// checked below.
		drop(home, Uri.fromFile(new File(photo.getPath() + ".gone")));
		assertEquals("读取照片失败", ShadowToast.getTextOfLatestToast());
		// A photo without GPS, where Robolectric gives no location fix, leaves the marker count as
		// it was.
		drop(home, Uri.fromFile(jpeg(null, null)));
		assertEquals(markers, map(home).getMarkers().size());

		// A failed upload is told.
		ApiServer.stop();
		// The server was stopped just above, so this upload fails; the wait ends once the
		// network_bad toast is the latest.
		drop(home, Uri.fromFile(jpeg("22/1,17/1,0/1", "114/1,10/1,0/1")));
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return home.getString(R.string.network_bad).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void showsEditsAndDeletesAFootprint() throws Exception {
		TrackEntity track = service.invokeAddTrack(login.getSessionId(), "Old Town", "lanes", "26.87", "100.23",
				"1367000000", "2");
		// Attaches one photo, so the show screen's grid should hold one item.
		service.invokeAddTrackPhoto(login.getSessionId(), track.getId(), jpeg(null, null).getPath(), "26.87", "100.23",
				"1367000000");
		final TrackZoneHomeAcitivity home = openHome(1);
		ListView list = (ListView) home.findViewById(R.id.track_list);
		// Position 1 is the only track's row, behind the header.
		list.performItemClick(null, 1, 0);
		Intent open = shadowOf(home).getNextStartedActivity();

		TrackNodeShowActivity show = Robolectric.buildActivity(TrackNodeShowActivity.class, open).setup().get();
		assertEquals(1, ((GridView) show.findViewById(R.id.track_node_show_photos)).getAdapter().getCount());
		((EditText) show.findViewById(R.id.track_node_show_address)).setText("Old Town Square");
		// Going back after the edit should carry the new address to both the list and the server.
		show.findViewById(R.id.track_node_show_back).performClick();
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return "Old Town Square".equals(adapter(home).getList().get(0).getAddress());
			}
		});
		assertEquals("Old Town Square", serverTracks().get(0).getAddress());

		// Reopens the same row; the intent started by this click is used to build the show screen.
		list.performItemClick(null, 1, 0);
		show = Robolectric.buildActivity(TrackNodeShowActivity.class, shadowOf(home).getNextStartedActivity()).setup()
				.get();
		show.findViewById(R.id.track_node_show_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return adapter(home).getCount() == 0;
			}
		});
		// Deletion removes the track on the server too, not only from the list.
		assertTrue(serverTracks().isEmpty());
	}
}
