/*
 * Robolectric tests of FriendListAdapter against the stub API server, which is started before each
 * test and stopped after it. The first test binds a row and taps its right-hand image to follow a
 * second registered account, and it checks the result through the fan list that TravelService
 * reads from the server. It then stops the server and taps the row's button twice, expecting a
 * failure toast each time. The second test filters, replaces the data with setData and filters
 * again, then waits for the expected counts.
 */
package com.melmezo.travel.common.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.melmezo.travel.R;
import com.melmezo.travel.ServerTestSupport;
import com.melmezo.travel.common.share.SnsUser;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.net.HttpTaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FriendListAdapterTest {
	/**
	 * A fresh blank Activity for each test, used as the adapter's context.
	 */
	private Activity activity;
	/**
	 * Container that getView receives as the parent of each inflated row.
	 */
	private FrameLayout parent;

	@Before
	public void setUp() throws Exception {
		ServerTestSupport.startServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		parent = new FrameLayout(activity);
	}

	@After
	public void tearDown() {
		ServerTestSupport.stopServer();
	}

	private FriendListAdapter adapter(List<SnsUser> users) {
		// Every adapter in these tests uses the shared HttpTaskManager and a Handler bound to the
		// test thread's Looper.
		return new FriendListAdapter(users, activity, HttpTaskManager.getInstance(), new Handler(), 10);
	}

	/**
	 * Only name and state are set, so uid stays unset unless a test assigns it.
	 */
	private static SnsUser user(String name, SnsUser.State state) {
		SnsUser user = new SnsUser();
		user.name = name;
		user.state = state;
		return user;
	}

	@Test
	public void aFollowedRowUnfollowsWhenBoundAgainAndTriesAFailedUnfollowAgain() throws Exception {
		// The follow request is sent as the logged-in user "me".
		ServerTestSupport.logIn(activity, "me");
		LoginEntity other = ServerTestSupport.register("other");
		List<SnsUser> users = new ArrayList<SnsUser>();
		users.add(user("Other", SnsUser.State.notfollow));
		// The row has to point at the account just registered, or the follow has no target on the
		// server.
		users.get(0).uid = other.getUser().getId();
		FriendListAdapter adapter = adapter(users);
		adapter.getView(0, null, parent).findViewById(R.id.friend_item_right_image).performClick();
		ServerTestSupport.waitForLoads();
		// Exactly one fan of that uid shows that the first tap reached the server as a follow.
		assertEquals(1, new TravelService().invokeFans(null, users.get(0).uid, 10, 1).size());
		// bound again, the row unfollows; offline that fails, and the next tap tries the unfollow again
		View button = adapter.getView(0, null, parent).findViewById(R.id.friend_item_right_image);
		// Every request after this fails, since no server is listening.
		ApiServer.stop();
		// Two rounds show that the failed unfollow leaves the button able to retry and show the
		// same toast again.
		for (int i = 0; i < 2; i++) {
			button.performClick();
			ServerTestSupport.waitForLoads();
			assertEquals("取消关注失败", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void filteringSearchesTheDataSetLast() throws Exception {
		List<SnsUser> first = new ArrayList<SnsUser>();
		first.add(user("Anna", SnsUser.State.invite));
		first.add(user("Bob", SnsUser.State.invite));
		final FriendListAdapter adapter = adapter(first);
		// The counts expected in this test need a match on any part of the name that ignores case:
		// "an" finds "Anna" but not "Bob", which gives 1.
		adapter.getFilter().filter("an");
		// The filtered result is published later, so the count is polled until it reaches 1.
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return adapter.getCount() == 1;
			}
		});
		List<SnsUser> next = new ArrayList<SnsUser>();
		next.add(user("Bob", SnsUser.State.invite));
		next.add(user("Andy", SnsUser.State.invite));
		next.add(user("Ian", SnsUser.State.invite));
		// Filtering again has to search this new list: "Andy" and "Ian" match, which gives 2,
		// while the old list would still give 1.
		adapter.setData(next);
		adapter.getFilter().filter("an");
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return adapter.getCount() == 2;
			}
		});
	}
}
