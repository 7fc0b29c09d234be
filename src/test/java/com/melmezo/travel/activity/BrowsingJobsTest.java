/*
 * Drives the reading side of the app against the local API server: the splash, the sliding menu,
 * Home's three tabs, place pages and photos, a travel's records, index, map and likes, the photo
 * browser and both comment screens. Each test first builds its data on the server through
 * TravelService, mostly with publicTravel, then builds activities with Robolectric from the
 * intents the screens start and waits through ServerTestSupport until lists, view tags or the
 * server's answers match. Helpers give views a fixed size, feed touch events and draw frames, so
 * that pulls, row clicks and menu scrolls happen as on a device.
 */
package com.melmezo.travel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.amap.api.maps.MapView;
import com.melmezo.travel.R;
import com.melmezo.travel.ServerTestSupport;
import com.melmezo.travel.common.ApiConstant;
import com.melmezo.travel.common.adapter.HomeListAdapter;
import com.melmezo.travel.common.adapter.PhotoGridAdapter;
import com.melmezo.travel.common.adapter.PlaceListAdapter;
import com.melmezo.travel.common.adapter.TravelDetailListAdapter;
import com.melmezo.travel.common.image.ImageCacheManager;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.common.notice.NoticeUtil;
import com.melmezo.travel.common.update.TravelUpdateService;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.CommentEntity;
import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.entity.PhotoEntity;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.views.MySlidingMenuView;
import com.melmezo.travel.views.xlistview.XListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrowsingJobsTest {
	/**
	 * JUnit makes a new instance for each test, so this service is not carried between tests; it
	 * builds the server's data and checks what the screens sent.
	 */
	private TravelService service = new TravelService();

	@Before
	public void setUp() throws Exception {
		ServerTestSupport.startServer();
	}

	@After
	public void tearDown() {
		ServerTestSupport.stopServer();
	}

	/**
	 * Builds a record with a fixed time, fills the place's name and position only when placeId is
	 * given, and returns what the server gives back for it. Example: row 2 at placeId "1003" gets
	 * the name "Place 1003", lat "30.2741" and lng "120.152", since the row is appended to the
	 * text "120.15"; an empty placeId gives an empty name and "0" for both.
	 */
	private RecordEntity addRecord(LoginEntity author, String travelId, String type, String day, int row, String info,
			String placeId, String pic) {
		RecordEntity record = new RecordEntity();
		record.setTravelId(travelId);
		record.setUserId(author.getUser().getId());
		record.setType(type);
		record.setTime("1400000000");
		record.setDay(day);
		record.setRow(row);
		record.setInfo(info);
		record.setPlaceId(placeId);
		record.setPlaceName(placeId.length() > 0 ? "Place " + placeId : "");
		record.setLat(placeId.length() > 0 ? "30.2741" : "0");
		record.setLng(placeId.length() > 0 ? "120.15" + row : "0");
		record.setPic(pic);
		return service.invokeAddRecord(author.getSessionId(), record);
	}

	/** A public travel as the app uploads one: for each day a day header, a place header and a photo at placeId. */
	private String publicTravel(LoginEntity author, String title, String placeId, String... days) throws Exception {
		String travelId = service.invokeAddTravel(author.getSessionId(), title, "test", "2");
		// Rows count on across days, three a day: for two days the records take rows 0 to 5, with
		// the second day's header at 3 and its photo at 5, which the detail and browser tests read
		// back.
		int row = 0;
		for (String day : days) {
			// Four arbitrary bytes as the photo's file, a new temporary file for each day.
			File file = File.createTempFile("pic", ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			out.write(new byte[] { 1, 2, 3, 4 });
			out.close();
			addRecord(author, travelId, "day", day, row++, "", "", null);
			addRecord(author, travelId, "place", day, row++, "", placeId, null);
			// The photo's info is the title and the day, such as "Lake 2014-05-14".
			addRecord(author, travelId, "photo", day, row++, title + " " + day, placeId, file.getPath());
		}
		return travelId;
	}

	@Test
	public void splashStoresRecommendedTravelsAndHandsOffToMain() throws Exception {
		LoginEntity ann = ServerTestSupport.register("ann");
		publicTravel(ann, "Spring", "1003", "2014-05-13");
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		final ImageLoadView cover = (ImageLoadView) welcome.findViewById(R.id.welcomeCoverView);
		// The cover already shows a picture before any load.
		assertNotNull(cover.getDrawable());
		final TravelDAO travelDAO = new TravelDAO(welcome);
		// The server's default background replaces the cover once loaded.
		final String bg = service.invokeDefaultBg();
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Done when the cover's tag names the server's default background and the image
				// cache holds it.
				return bg.equals(cover.getTag()) && ImageCacheManager.getInstance(welcome).get(bg) != null;
			}
		});
		// the hand-off comes after 2 s whether or not the recommended travels have been stored: they have
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return welcome.isFinishing() && ServerTestSupport.LOADS_DONE.holds();
			}
		});
		// Rows with state 4 are the recommended travels the splash stored; Spring is the only one.
		ArrayList<TravelEntity> cached = travelDAO.query(null, "state = ?", new String[] { "4" }, null);
		assertEquals(1, cached.size());
		assertEquals("Spring", cached.get(0).getTitle());
		// The splash starts TravelUpdateService and MainActivity, each read here as the next one
		// started.
		Intent service = shadowOf(welcome).getNextStartedService();
		assertEquals(TravelUpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent()
				.getClassName());
	}

	private static void waitFor(ServerTestSupport.Condition condition) throws InterruptedException {
		ServerTestSupport.waitFor(condition);
	}

	/**
	 * Measures exactly 480 by 800 and lays the view out at the origin, giving it the size that the
	 * touch coordinates and widths below need.
	 */
	private static void lay(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	/**
	 * A finger down at y 0, moved to y 400 and lifted there within 20 ms: a pull from the list's
	 * top, after the list has been laid out to receive it.
	 */
	private static void pullDown(XListView list) {
		lay(list);
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	/** Clicks the row at position as a finger would: the row's own view goes with it. */
	private static void clickRow(AbsListView list, int position) {
		// A new row view for the position, built with no view to reuse, goes with the click along
		// with the adapter's id for it.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	private static String startedClass(Activity activity) {
		// Reads and takes the next activity started from this one.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Runs the animations for a second and draws the screen, as a phone's frames do. */
	private static void drawFrames(Activity activity) {
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		View decor = activity.getWindow().getDecorView();
		// Drawing the decor into a bitmap of its own size runs the draw pass, during which
		// computeScroll moves running scrolls on.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void menuOpensClosesAndOpensScreens() throws Exception {
		// a phone has been up a while when the app starts: scrolls before it animate
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LocalActivityManager screens = main.getLocalActivityManager();
		assertTrue(screens.getCurrentActivity() instanceof HomeActivity);
		Activity home = screens.getCurrentActivity();
		View transparent = main.findViewById(R.id.navigationRightTransparentBtn);
		// the first frames: Home fills the screen, the menu is scrolled out of sight
		MySlidingMenuView sliding = (MySlidingMenuView) main.findViewById(R.id.sliding_menu);
		// The menu's width is taken from the first child of the sliding view's first child; it is
		// checked to be positive after the frames.
		int menuWidth = ((ViewGroup) sliding.getChildAt(0)).getChildAt(0).getWidth();
		// Two rounds of frames before the checks; afterwards the scroll equals the menu width, so
		// the menu lies wholly out of sight.
		drawFrames(main);
		drawFrames(main);
		assertTrue(menuWidth > 0);
		assertEquals(menuWidth, sliding.getScrollX());
		// Robolectric's ShadowActivity answers getParent() from its own field, which LocalActivityManager leaves unset.
		shadowOf(home).setParent(main);
		// botLeftBtn on Home opens the menu, which is checked through the static isShow flag.
		home.findViewById(R.id.botLeftBtn).performClick();
		drawFrames(main);
		assertTrue(MySlidingMenuView.isShow);
		assertEquals(0, sliding.getScrollX());
		// A transparent button covers the rest of the screen while the menu shows; clicking it
		// closes the menu and hides the button again.
		assertEquals(View.VISIBLE, transparent.getVisibility());
		transparent.performClick();
		drawFrames(main);
		assertFalse(MySlidingMenuView.isShow);
		assertEquals(menuWidth, sliding.getScrollX());
		assertEquals(View.INVISIBLE, transparent.getVisibility());

		ListView menu = (ListView) main.findViewById(R.id.navigationListView);
		// Menu rows switch the embedded screen: row 3 to Mine, row 4 to Home; row 0 while logged
		// out starts LoginActivity instead.
		clickRow(menu, 3);
		assertTrue(screens.getCurrentActivity() instanceof MineActivity);
		clickRow(menu, 0);
		assertEquals(LoginActivity.class.getName(), startedClass(main));
		clickRow(menu, 4);
		assertTrue(screens.getCurrentActivity() instanceof HomeActivity);

		// Logged in, with a like from another user waiting: rows 0-2 open their screens and the
		// badge shows the count once "newnotice" comes.
		LoginEntity ann = ServerTestSupport.logIn(main, "ann");
		LoginEntity bob = ServerTestSupport.register("bob");
		// bob likes ann's travel with an empty record id, so ann's notice count becomes 1.
		service.invokeZan(bob.getSessionId(), service.invokeAddTravel(ann.getSessionId(), "Spring", "test", "2"), "");
		final TextView badge = (TextView) screens.getCurrentActivity().findViewById(R.id.bottomNoticeText);
		// Asks for the notice count at once; the badge shows once the answer comes.
		NoticeUtil.updateNoticeNum(main);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return badge.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("1", badge.getText().toString());
		clickRow(menu, 0);
		assertTrue(screens.getCurrentActivity() instanceof NotifyActivity);
		clickRow(menu, 1);
		assertTrue(screens.getCurrentActivity() instanceof FindFriendActivity);
		clickRow(menu, 2);
		assertTrue(screens.getCurrentActivity() instanceof SettingActivity);

		// Back opens the menu; a second Back then only warns (a third within a second exits).
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(MySlidingMenuView.isShow);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeListsRecommendedWorldTravelsAndPlaces() throws Exception {
		LoginEntity ann = ServerTestSupport.register("ann");
		// Ten plain travels and Tokyo make 11 on the server, one more than the 10 the first page
		// shows below.
		for (int i = 0; i < 10; i++)
			service.invokeAddTravel(ann.getSessionId(), "Trip " + i, "test", "2");
		final String world = publicTravel(ann, "Tokyo", "2001", "2014-05-13");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final HomeActivity home = (HomeActivity) main.getLocalActivityManager().getCurrentActivity();
		final XListView recommended = (XListView) home.findViewById(R.id.jingxuanListView);
		final XListView worldList = (XListView) home.findViewById(R.id.shijieListView);
		final GridView places = (GridView) home.findViewById(R.id.zhongguoGridView);
		// the lists share one busy flag, so a pull while any load still runs is dropped: all have ended
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// The list's count includes its header and footer: the first page's 10 travels
				// plus 2 gives 12. The place grid holds 8 cells.
				return recommended.getAdapter().getCount() == 12 && places.getAdapter().getCount() == 8
						&& ServerTestSupport.LOADS_DONE.holds();
			}
		});
		// The world tab, pulled down: its list may be skipped at start while the recommended one loads.
		home.findViewById(R.id.Tab_ShiJie).performClick();
		assertEquals(View.VISIBLE, worldList.getVisibility());
		pullDown(worldList);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// 3 is the one travel on the world list, Tokyo, plus header and footer.
				return worldList.getAdapter().getCount() == 3 && ServerTestSupport.LOADS_DONE.holds();
			}
		});
		HomeListAdapter rows = (HomeListAdapter) ((HeaderViewListAdapter) recommended.getAdapter()).getWrappedAdapter();
		// Tokyo, added last, heads the recommended list.
		assertEquals("Tokyo", rows.getDataSource().get(0).getTitle());

		// A new travel shows after a pull down; the one left off page 1 after load-more.
		service.invokeAddTravel(ann.getSessionId(), "Fresh", "test", "2");
		home.findViewById(R.id.Tab_JingXuan).performClick();
		pullDown(recommended);
		final HomeListAdapter recommendedRows = rows;
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return "Fresh".equals(recommendedRows.getDataSource().get(0).getTitle())
						&& ServerTestSupport.LOADS_DONE.holds();
			}
		});
		// After the pull the first page again holds 10 of the now 12 travels, with Fresh on top.
		assertEquals(10, rows.getCount());
		HeaderViewListAdapter wrapper = (HeaderViewListAdapter) recommended.getAdapter();
		// The wrapper's last view is the footer; clicking it loads the next page, bringing the
		// rows to all 12.
		wrapper.getView(wrapper.getCount() - 1, null, recommended).performClick();
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return recommendedRows.getCount() == 12;
			}
		});

		// Position 1 on the XListView is its first travel, the header being 0; the detail opens
		// with that travel's id.
		clickRow(worldList, 1);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(TravelDetailSimpleActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(world, detail.getStringExtra("travelId"));
		clickRow(recommended, 1);
		assertEquals("Fresh", service.invokeTravel(shadowOf(home).getNextStartedActivity().getStringExtra("travelId"))
				.getTitle());
		home.findViewById(R.id.Tab_ZhongGuo).performClick();
		assertEquals(View.VISIBLE, places.getVisibility());
		// The grid has no header, so position 2 is its third place, whose id is "1003".
		clickRow(places, 2);
		Intent place = shadowOf(home).getNextStartedActivity();
		assertEquals(PlaceTravelActivity.class.getName(), place.getComponent().getClassName());
		assertEquals("1003", place.getStringExtra("placeId"));
	}

	/** The place at position of Home's grid, opened as Home opens it, with its first page loaded. */
	private static PlaceTravelActivity openPlace(HomeActivity home, GridView places, int position) throws Exception {
		clickRow(places, position);
		PlaceTravelActivity place = Robolectric.buildActivity(PlaceTravelActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// Waits until the place's first page has arrived.
		ServerTestSupport.waitForLoads();
		return place;
	}

	@Test
	public void recommendedListShowsNewestRecommendedFirst() throws Exception {
		LoginEntity ann = ServerTestSupport.register("ann");
		String first = service.invokeAddTravel(ann.getSessionId(), "First", "test", "2");
		// Over a second between adds, so that each travel's time is later than the one before and
		// the order below follows creation.
		Thread.sleep(1100);
		service.invokeAddTravel(ann.getSessionId(), "Second", "test", "2");
		Thread.sleep(1100);
		service.invokeAddTravel(ann.getSessionId(), "Third", "test", "2");
		// an edit moves First up the server's list, not its recommendation
		service.invokeEditTravel(ann.getSessionId(), first, "First", "", "2");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		HomeActivity home = (HomeActivity) main.getLocalActivityManager().getCurrentActivity();
		final XListView recommended = (XListView) home.findViewById(R.id.jingxuanListView);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// 5 is the three travels plus header and footer.
				return recommended.getAdapter().getCount() == 5 && ServerTestSupport.LOADS_DONE.holds();
			}
		});
		ArrayList<TravelEntity> rows = ((HomeListAdapter) ((HeaderViewListAdapter) recommended.getAdapter())
				.getWrappedAdapter()).getDataSource();
		// Newest first, with First last despite its later edit.
		assertEquals("Third", rows.get(0).getTitle());
		assertEquals("Second", rows.get(1).getTitle());
		assertEquals("First", rows.get(2).getTitle());
	}

	private static ArrayList<TravelEntity> placeRows(PlaceTravelActivity place) {
		XListView list = (XListView) place.findViewById(R.id.placeListView);
		return ((PlaceListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getDataSource();
	}

	@Test
	public void placeListsItsTravelsAndPhotos() throws Exception {
		LoginEntity ann = ServerTestSupport.register("ann");
		publicTravel(ann, "Lake", "1003", "2014-05-13", "2014-05-14");
		publicTravel(ann, "Tokyo", "2001", "2014-05-13");
		publicTravel(ann, "Wall", "1001", "2014-05-13");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final HomeActivity home = (HomeActivity) main.getLocalActivityManager().getCurrentActivity();
		final GridView places = (GridView) home.findViewById(R.id.zhongguoGridView);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return places.getAdapter().getCount() == 8 && ServerTestSupport.LOADS_DONE.holds();
			}
		});
		// 北京 then 拉萨 (no travels): each shows its own, and only the places' rows are replaced
		TravelDAO travelDAO = new TravelDAO(home);
		// A local draft with state 1: opening places must leave it and the state 4 recommended
		// rows alone, as the counts before and after check.
		TravelEntity draft = new TravelEntity();
		draft.setId("local-1");
		draft.setState(1);
		travelDAO.insert(draft);
		int homeRows = travelDAO.query(null, "state = ?", new String[] { "4" }, null).size();
		ArrayList<TravelEntity> beijing = placeRows(openPlace(home, places, 0));
		// The first cell shows only Wall, the one travel at place 1001.
		assertEquals(1, beijing.size());
		assertEquals("Wall", beijing.get(0).getTitle());
		assertEquals(0, placeRows(openPlace(home, places, 6)).size());
		assertEquals(1, travelDAO.query(null, "state = ?", new String[] { "1" }, null).size());
		assertEquals(homeRows, travelDAO.query(null, "state = ?", new String[] { "4" }, null).size());

		clickRow(places, 2);
		final PlaceTravelActivity place = Robolectric.buildActivity(PlaceTravelActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		final XListView list = (XListView) place.findViewById(R.id.placeListView);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() == 4;
			}
		});
		final PlaceListAdapter rows = (PlaceListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals("Lake", rows.getDataSource().get(0).getTitle());
		// the photo count comes by a request of its own
		final TextView[] photoCount = new TextView[1];
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// A new row view on every pass, so each check sees the adapter's current data once
				// the count's own request has answered.
				photoCount[0] = (TextView) rows.getView(0, null, list).findViewById(
						R.id.placeListHeaderPictureCountTextView);
				return photoCount[0].getText().length() > 0;
			}
		});
		// Two photos: Lake has one photo record for each of its two days at this place.
		assertEquals("照片 2 张 >>", photoCount[0].getText().toString());
		photoCount[0].performClick();
		Intent photosIntent = shadowOf(place).getNextStartedActivity();
		assertEquals(PlacePhotoActivity.class.getName(), photosIntent.getComponent().getClassName());

		PlacePhotoActivity photos = Robolectric.buildActivity(PlacePhotoActivity.class, photosIntent).setup().get();
		final GridView grid = (GridView) photos.findViewById(R.id.gridview);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return grid.getAdapter().getCount() == 2;
			}
		});
		PhotoEntity photo = ((PhotoGridAdapter) grid.getAdapter()).getDataSource().get(0);
		// The photo's path comes back from the server under /Public/pic/.
		assertTrue(photo.getImagePath().startsWith("/Public/pic/"));
	}

	@Test
	public void travelShowsRecordsIndexMapAuthorAndTakesALike() throws Exception {
		LoginEntity ann = ServerTestSupport.register("ann");
		final String travelId = publicTravel(ann, "Lake", "1003", "2014-05-13", "2014-05-14");
		// bob is logged in, so the like below is sent in his name.
		final LoginEntity bob = ServerTestSupport.logIn(RuntimeEnvironment.getApplication(), "bob");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelDetailSimpleActivity.class);
		intent.putExtra("travelId", travelId);
		final TravelDetailSimpleActivity detail = Robolectric.buildActivity(TravelDetailSimpleActivity.class, intent)
				.setup().get();
		final ListView records = (ListView) detail.findViewById(R.id.detail_ListView);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Six records: day, place and photo for each of the two days.
				return ((TravelDetailListAdapter) records.getAdapter()).getDataSource().size() == 6;
			}
		});
		ArrayList<RecordEntity> shown = ((TravelDetailListAdapter) records.getAdapter()).getDataSource();
		// Index 3 is the second day's header and index 5 its photo.
		assertEquals("day", shown.get(3).getType());
		assertEquals("2014-05-14", shown.get(3).getDay());
		assertEquals("Lake 2014-05-14", shown.get(5).getInfo());
		assertEquals("Lake", ((TextView) detail.findViewById(R.id.detal_title_TextView)).getText().toString());
		assertTrue(((TextView) detail.findViewById(R.id.detail_author_time_count_TextView)).getText().toString()
				.startsWith(ann.getUser().getName() + "  "));
		Object cover = detail.findViewById(R.id.detail_cover_ImageLoadView).getTag();
		// The cover's tag holds the pic of record 2, the first photo.
		assertTrue(cover.toString().contains(shown.get(2).getPic()));

		// The cover opens the records; the index lists the days and places, and a day jumps the records there.
		detail.findViewById(R.id.detail_cover_ImageLoadView).performClick();
		// Clicking the cover turns the flipper to its second child, the records.
		assertEquals(1, ((ViewFlipper) detail.findViewById(R.id.detail_root_ViewFlipper)).getDisplayedChild());
		ListView index = (ListView) detail.findViewById(R.id.navigation_ListView);
		// Four index entries, a day and a place for each of the two days; entry 2 is the second
		// day, whose header is record 3.
		assertEquals(4, index.getAdapter().getCount());
		clickRow(index, 2);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return records.getSelectedItemPosition() == 3;
			}
		});

		// The map shows a marker for each place.
		detail.findViewById(R.id.popupmapLinear).performClick();
		final MapView map = (MapView) detail.findViewById(R.id.map);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Lays out the whole window on each pass, so the map view has a size; the two
				// place records give two markers.
				lay(detail.getWindow().getDecorView());
				return map.getMap().getMarkers().size() == 2;
			}
		});

		detail.findViewById(R.id.zanLinear).performClick();
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// An empty record id asks for the likes on the travel itself.
				return service.invokeZans(null, travelId, "").size() == 1;
			}
		});
		assertEquals(bob.getUser().getName(), service.invokeZans(null, travelId, "").get(0).getUserName());

		detail.findViewById(R.id.detail_usericon_ImageLoadView).performClick();
		Intent author = shadowOf(detail).getNextStartedActivity();
		assertEquals(UserHomeActivity.class.getName(), author.getComponent().getClassName());
		// The author's icon opens UserHomeActivity with ann's id.
		assertEquals(ann.getUser().getId(), author.getStringExtra("userId"));
	}

	/** The travel's screen as a reader opens it, with its records loaded from the server. */
	private TravelDetailSimpleActivity openTravel(String travelId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelDetailSimpleActivity.class);
		intent.putExtra("travelId", travelId);
		TravelDetailSimpleActivity detail = Robolectric.buildActivity(TravelDetailSimpleActivity.class, intent).setup()
				.get();
		final ListView records = (ListView) detail.findViewById(R.id.detail_ListView);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Done once any record has arrived.
				return ((TravelDetailListAdapter) records.getAdapter()).getDataSource().size() > 0;
			}
		});
		return detail;
	}

	@Test
	public void travelOpenUnderAnotherKeepsItsScreenAndMarksAPhotoAtAnotherPlace() throws Exception {
		LoginEntity ann = ServerTestSupport.register("ann");
		String lake = publicTravel(ann, "Lake", "1003", "2014-05-13");
		// A second photo at row 3, after the day's three rows, at place 1004 while the place
		// before it is 1003.
		addRecord(ann, lake, "photo", "2014-05-13", 3, "Shore", "1004", null);
		ServerTestSupport.logIn(RuntimeEnvironment.getApplication(), "bob");
		final TravelDetailSimpleActivity first = openTravel(lake);
		// another travel opened on top, as from its author's home page
		openTravel(publicTravel(ann, "Hills", "1005", "2014-06-01"));

		first.findViewById(R.id.detail_cover_ImageLoadView).performClick();
		assertEquals(1, ((ViewFlipper) first.findViewById(R.id.detail_root_ViewFlipper)).getDisplayedChild());
		// the photo at another place than the place before it has a marker of its own
		first.findViewById(R.id.popupmapLinear).performClick();
		final MapView map = (MapView) first.findViewById(R.id.map);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				lay(first.getWindow().getDecorView());
				return map.getMap().getMarkers().size() == 2;
			}
		});
	}

	/** The photo browser opened from the travel's record at position. */
	private BrowserActivity openBrowser(String travelId, int position) throws Exception {
		TravelDetailSimpleActivity detail = openTravel(travelId);
		detail.findViewById(R.id.detail_cover_ImageLoadView).performClick();
		// The position counts day and place headers as rows too, so 2 is the first day's photo and
		// 5 the second day's.
		clickRow((ListView) detail.findViewById(R.id.detail_ListView), position);
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
	}

	@Test
	public void browserPagesFromTheChosenRecordAndLikesIt() throws Exception {
		LoginEntity ann = ServerTestSupport.register("ann");
		final String travelId = publicTravel(ann, "Lake", "1003", "2014-05-13", "2014-05-14");
		BrowserActivity browser = openBrowser(travelId, 5);
		ViewPager pager = (ViewPager) browser.findViewById(R.id.browserViewPager);
		// The pager opens at the clicked record: position 5 is item 5, shown one-based as 6 of 6.
		assertEquals(5, pager.getCurrentItem());
		assertEquals("6/6", ((TextView) browser.findViewById(R.id.browserIndexTextView)).getText().toString());
		pager.setCurrentItem(2);
		assertEquals("3/6", ((TextView) browser.findViewById(R.id.browserIndexTextView)).getText().toString());

		// The third record from the server, the first day's photo, taken here as the record pager
		// item 2 shows.
		final String recordId = service.invokeRecords(null, travelId, "1").get(2).getId();
		final TextView likes = (TextView) browser.findViewById(R.id.browserZanTextView);
		View like = browser.findViewById(R.id.zanLinear);
		assertEquals(View.VISIBLE, like.getVisibility());
		// logged out: the log-in prompt, and nothing sent
		like.performClick();
		// Waiting for all loads shows that no request still running could send a like; the dialog
		// is the log-in prompt and no toast came.
		ServerTestSupport.waitForLoads();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("0", likes.getText().toString());
		LoginEntity bob = ServerTestSupport.logIn(RuntimeEnvironment.getApplication(), "bob");
		like.performClick();
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return "1".equals(likes.getText().toString()) && service.invokeZans(null, travelId, recordId).size() == 1;
			}
		});
		assertEquals(bob.getUser().getName(), service.invokeZans(null, travelId, recordId).get(0).getUserName());
		// A second click takes the like back, on screen and on the server.
		like.performClick();
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return "0".equals(likes.getText().toString()) && service.invokeZans(null, travelId, recordId).size() == 0;
			}
		});
		// a like answered after the pager moved on is the tapped record's, and shown on it
		like.performClick();
		// The pager moves on before the answer; the like lands on record 2, item 5 keeps 0, and
		// moving back shows 1.
		pager.setCurrentItem(5);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return service.invokeZans(null, travelId, recordId).size() == 1 && ServerTestSupport.LOADS_DONE.holds();
			}
		});
		assertEquals("0", likes.getText().toString());
		pager.setCurrentItem(2);
		assertEquals("1", likes.getText().toString());
	}

	@Test
	public void recordCommentsShowLikersAndAPostedComment() throws Exception {
		LoginEntity ann = ServerTestSupport.register("ann");
		String travelId = publicTravel(ann, "Lake", "1003", "2014-05-13");
		LoginEntity carol = ServerTestSupport.register("carol");
		String recordId = service.invokeRecords(null, travelId, "1").get(2).getId();
		// carol likes the photo and comments through ReplyActivity.post, so the comment screen
		// opens with one liker and one comment.
		service.invokeZan(carol.getSessionId(), travelId, recordId);
		ReplyActivity.post(ApiConstant.TRAVEL517_API_PHOTOCOMMENT, "sessionId", carol.getSessionId(), "photoId",
				recordId, "content", "Lovely");
		ServerTestSupport.logIn(RuntimeEnvironment.getApplication(), "bob");
		// Position 2 is the day's photo.
		BrowserActivity browser = openBrowser(travelId, 2);
		browser.findViewById(R.id.commentLinear).performClick();
		Intent intent = shadowOf(browser).getNextStartedActivity();
		assertEquals(recordId, intent.getStringExtra("recordId"));
		ActivityController<CommentActivity> controller = Robolectric.buildActivity(CommentActivity.class, intent).setup();
		CommentActivity comments = controller.get();
		final ListView list = (ListView) comments.findViewById(R.id.commentListView);
		final GridView likers = (GridView) comments.findViewById(R.id.zanUserGridView);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return likers.getAdapter().getCount() == 1 && commentsOf(list).getCount() == 1;
			}
		});
		assertEquals("Lovely", ((CommentEntity) commentsOf(list).getItem(0)).getContent());

		comments.findViewById(R.id.commentEditText).performClick();
		Intent replyIntent = shadowOf(comments).getNextStartedActivity();
		assertEquals(ReplyActivity.class.getName(), replyIntent.getComponent().getClassName());
		final ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class, replyIntent).setup().get();
		((EditText) reply.findViewById(R.id.contentEditText)).setText("Where is this?");
		reply.findViewById(R.id.submitImageViewButton).performClick();
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return reply.isFinishing();
			}
		});
		// Pausing and resuming stands for coming back from the reply; on resume the list shows
		// both comments.
		controller.pause().resume();
		assertEquals(2, commentsOf(list).getCount());
		assertEquals("Where is this?", ((CommentEntity) commentsOf(list).getItem(1)).getContent());
		assertEquals(2, service.invokeComments(travelId, recordId).size());

		// a reply left by ReplyActivity before a newly opened screen has its comments stays after them
		ActivityController<CommentActivity> again = Robolectric.buildActivity(CommentActivity.class, intent).create();
		CommentEntity saved = new CommentEntity();
		saved.setContent("And when?");
		new CommonPreferenceDAO(comments).setLatestCommentEntity(saved);
		again.start().resume();
		ServerTestSupport.waitForLoads();
		ListAdapter shown = commentsOf((ListView) again.get().findViewById(R.id.commentListView));
		assertEquals(3, shown.getCount());
		assertEquals("And when?", ((CommentEntity) shown.getItem(2)).getContent());
	}

	/**
	 * Unwraps the header wrapper when the list has one, so counts and items leave out headers and
	 * footers.
	 */
	private static ListAdapter commentsOf(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	@Test
	public void travelCommentsListPostAndReply() throws Exception {
		LoginEntity ann = ServerTestSupport.register("ann");
		final String travelId = publicTravel(ann, "Lake", "1003", "2014-05-13");
		LoginEntity carol = ServerTestSupport.register("carol");
		// A comment on the travel itself, with an empty record id, posted as carol.
		ReplyActivity.post(ApiConstant.TRAVEL517_API_COMMENT, "sessionId", carol.getSessionId(), "travelId", travelId,
				"recordId", "", "content", "Nice trip");
		ServerTestSupport.logIn(RuntimeEnvironment.getApplication(), "bob");
		TravelDetailSimpleActivity detail = openTravel(travelId);
		detail.findViewById(R.id.commentLinear).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(TravelCommentActivity.class.getName(), intent.getComponent().getClassName());
		TravelCommentActivity comments = Robolectric.buildActivity(TravelCommentActivity.class, intent).setup().get();
		final ListView list = (ListView) comments.findViewById(R.id.commentListView);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Carol's one comment.
				return list.getAdapter().getCount() == 1;
			}
		});
		EditText edit = (EditText) comments.findViewById(R.id.commentEditText);
		View send = comments.findViewById(R.id.submitImageViewButton);
		edit.setText("Thanks for sharing");
		send.performClick();
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() == 2;
			}
		});
		assertEquals("Thanks for sharing", ((CommentEntity) list.getAdapter().getItem(1)).getContent());

		clickRow(list, 0);
		// Clicking carol's comment makes the next one a reply to her, named in the field's hint.
		assertEquals("回复 " + carol.getUser().getName(), edit.getHint().toString());
		edit.setText("Me too");
		send.performClick();
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() == 3;
			}
		});
		// The reply is the server's third comment, at index 2.
		assertEquals("Me too", service.invokeComments(travelId, "").get(2).getContent());
		// The reply reaches the author of the comment answered.
		assertEquals("huifuTravel", service.invokeNotify(carol.getSessionId(), 10, 1).get(0).getAction());
	}
}
