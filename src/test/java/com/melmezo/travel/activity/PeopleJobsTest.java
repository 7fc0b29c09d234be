package com.melmezo.travel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.melmezo.travel.R;
import com.melmezo.travel.ServerTestSupport;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.UserEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: someone's home, follows and fans, finding friends, messages and notices. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
	private Application app;
	private TravelService service = new TravelService();
	private LoginEntity me;
	private LoginEntity other;

	@Before
	public void setUp() throws Exception {
		ServerTestSupport.startServer();
		app = ApplicationProvider.getApplicationContext();
		me = ServerTestSupport.logIn(app, "me");
		other = ServerTestSupport.register("other");
	}

	@After
	public void tearDown() {
		ServerTestSupport.stopServer();
	}

	@Test
	public void someonesHomeShowsHimFollowsHimAndShowsHisPhotos() throws Exception {
		String travelId = service.invokeAddTravel(other.getSessionId(), "Lake trip", "test", "2");
		RecordEntity record = new RecordEntity();
		record.setTravelId(travelId);
		record.setUserId(id(other));
		record.setType("1");
		record.setTime("1700000000");
		record.setDay("1");
		record.setInfo("At the lake");
		record.setPic(picture());
		service.invokeAddRecord(other.getSessionId(), record);

		final UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class, userIntent(id(other)))
				.setup().get();
		final ListView travels = (ListView) home.findViewById(R.id.userHomeTravelListView);
		final View header = travels.getAdapter().getView(0, null, travels);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return travels.getAdapter().getCount() == 2 && name(other).equals(text(header, R.id.nameTextView));
			}
		});
		assertEquals("照片\n1", text(header, R.id.zhaopianTextView));
		assertEquals("1个旅行纪念册", text(header, R.id.travelCountTextView));

		final TextView follow = (TextView) home.findViewById(R.id.followTextView);
		assertEquals("关注", follow.getText().toString());
		home.findViewById(R.id.followImageButton).performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return "取消关注".equals(follow.getText().toString());
			}
		});
		assertEquals(id(me), service.invokeFans(null, id(other), 10, 1).get(0).getId());
		follow.performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return "关注".equals(follow.getText().toString());
			}
		});
		assertEquals(0, service.invokeFans(null, id(other), 10, 1).size());

		header.findViewById(R.id.zhaopianTextView).performClick();
		Intent photos = shadowOf(home).getNextStartedActivity();
		assertEquals(UserPhotoActivity.class.getName(), photos.getComponent().getClassName());
		UserPhotoActivity photoWall = Robolectric.buildActivity(UserPhotoActivity.class, photos).setup().get();
		final android.widget.GridView gridView = (android.widget.GridView) photoWall.findViewById(R.id.gridview);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return gridView.getAdapter().getCount() == 1;
			}
		});
		shadowOf(gridView).performItemClick(0);
		Intent opened = shadowOf(photoWall).getNextStartedActivity();
		assertEquals(travelId, opened.getStringExtra("travelId"));

		// Logged out, following asks for a login first.
		new CommonPreferenceDAO(app).Logout();
		UserHomeActivity guest = Robolectric.buildActivity(UserHomeActivity.class, userIntent(id(other))).setup()
				.get();
		guest.findViewById(R.id.followImageButton).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent()
				.getClassName());
	}

	@Test
	public void followsAndFansPageRefreshAndFollowFromARow() throws Exception {
		for (int i = 0; i < 11; i++)
			service.invokeFollow(ServerTestSupport.register("fan").getSessionId(), id(me));
		service.invokeFollow(me.getSessionId(), id(other));

		PersonalFunsActivity screen = Robolectric.buildActivity(PersonalFunsActivity.class, userIntent(id(me)))
				.setup().get();
		final ListView fans = (ListView) screen.findViewById(R.id.funsListview);
		final ListView follows = (ListView) screen.findViewById(R.id.attentionListView);
		assertEquals(View.VISIBLE, fans.getVisibility());
		// header and footer rows around the users
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return fans.getAdapter().getCount() == 12 && follows.getAdapter().getCount() == 3;
			}
		});
		View footer = fans.getAdapter().getView(fans.getAdapter().getCount() - 1, null, fans);
		footer.performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return fans.getAdapter().getCount() == 13;
			}
		});

		// a new fan shows on top after a pull down
		final LoginEntity newFan = ServerTestSupport.register("newfan");
		service.invokeFollow(newFan.getSessionId(), id(me));
		pull(fans, 0, 600);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return fans.getAdapter().getCount() == 12 && ((UserEntity) fans.getAdapter().getItem(1)).getId()
						.equals(id(newFan));
			}
		});

		// follow a fan back from his row
		fans.getAdapter().getView(1, null, fans).findViewById(R.id.set_attention).performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return "关注成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(id(newFan), service.invokeFollows(null, id(me), 10, 1).get(0).getId());

		// the follow tab, and unfollow from a row
		screen.findViewById(R.id.attentionText).performClick();
		assertEquals(View.VISIBLE, follows.getVisibility());
		assertEquals(View.GONE, fans.getVisibility());
		assertEquals(id(other), ((UserEntity) follows.getAdapter().getItem(1)).getId());
		follows.getAdapter().getView(1, null, follows).findViewById(R.id.set_attention).performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return "取消关注成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(0, service.invokeFans(null, id(other), 10, 1).size());
		shadowOf(follows).performItemClick(1);
		assertEquals(id(other), shadowOf(screen).getNextStartedActivity().getStringExtra("userId"));
	}

	private static void pull(View list, float from, float by) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, from + by / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, from + by, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, from + by, 0));
	}

	private static Intent userIntent(String userId) {
		Intent intent = new Intent();
		intent.putExtra("userId", userId);
		return intent;
	}

	private static String id(LoginEntity login) {
		return login.getUser().getId();
	}

	private static String name(LoginEntity login) {
		return login.getUser().getName();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** A small JPEG file, as the camera leaves one. */
	private String picture() throws Exception {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30,
				android.graphics.Bitmap.Config.ARGB_8888);
		File file = new File(app.getCacheDir(), "pic" + System.nanoTime() + ".jpg");
		OutputStream out = new FileOutputStream(file);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		return file.getAbsolutePath();
	}

	/** A call the other users make to the API server (form POST), answered as JSON. */
	private static JSONObject call(String name, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			body.append(i == 0 ? "" : "&").append(params[i]).append("=").append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL("http://www.travel-api.example/Mobile/" + name)
				.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
		InputStream in = connection.getInputStream();
		java.util.Scanner scanner = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
		JSONObject answer = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
		in.close();
		return answer;
	}
}
