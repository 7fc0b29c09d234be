/*
 * Drives the app's people screens end to end under Robolectric against a local API server: user
 * homes, follow and fan lists, friend search by name, by linked accounts and by phone contacts,
 * messages and notices. Each test starts the server, logs "me" in on the device and registers
 * "other" on the server only. The test sets up server-side state through TravelService and raw
 * form calls made as other users. It then builds activities, clicks or touches their views, and
 * polls with ServerTestSupport.waitFor until background loads settle before it asserts. The
 * helpers at the bottom make list pulls, footers, intents, pictures and form calls reusable across
 * tests.
 */
package com.melmezo.travel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Editable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.ServerTestSupport;
import com.melmezo.travel.common.notice.NoticeService;
import com.melmezo.travel.common.share.Share;
import com.melmezo.travel.common.share.ShareBindManager;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.net.HttpTaskManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import snsstub.SignInService;
import stubserver.ApiServer;

/** Someone's home, follows and fans, finding friends, messages and notices. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
	private Application app;
	/**
	 * Talks to the server directly, with no activity involved, so a test can act as any user by
	 * passing that user's session id, or null for calls that need no login.
	 */
	private TravelService service = new TravelService();
	/**
	 * Logged in on the device by setUp, so the activities act as this user until a test logs out
	 * or swaps the login.
	 */
	private LoginEntity me;
	/**
	 * Registered on the server only; the device never sees this login unless a test installs it
	 * with UserDAO.setLogin.
	 */
	private LoginEntity other;

	/**
	 * The server must be running before the login and the registration, since both go through its
	 * API.
	 */
	@Before
	public void setUp() throws Exception {
		ServerTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		me = ServerTestSupport.logIn(app, "me");
		other = ServerTestSupport.register("other");
	}

	@After
	public void tearDown() {
		// Stops the server after every test, including tests that already stopped ApiServer
		// themselves.
		ServerTestSupport.stopServer();
	}

	/**
	 * Other user's home: a travel with one photo record fills the header, the follow button
	 * toggles on the server, the photo wall opens the travel, and a guest is sent to login.
	 */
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
		// A real JPEG path, so the record carries an uploaded picture and the photo wall has
		// exactly one item.
		record.setPic(picture());
		service.invokeAddRecord(other.getSessionId(), record);

		// setup() runs the full create/start/resume cycle, which starts the background loads this
		// test then polls for.
		final UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class, userIntent(id(other)))
				.setup().get();
		final ListView travels = (ListView) home.findViewById(R.id.userHomeTravelListView);
		// Taken before the data arrives. A header row is returned as the live header view whatever
		// the convertView, so later checks on it see the loaded values.
		final View header = travels.getAdapter().getView(0, null, travels);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Two rows here are the header plus the one travel. The name check makes sure the
				// user info reached the header, not just the list.
				return travels.getAdapter().getCount() == 2 && name(other).equals(text(header, R.id.nameTextView));
			}
		});
		assertEquals("照片\n1", text(header, R.id.zhaopianTextView));
		assertEquals("1个旅行纪念册", text(header, R.id.travelCountTextView));

		final TextView follow = (TextView) home.findViewById(R.id.followTextView);
		assertEquals("关注", follow.getText().toString());
		// The image button follows. The server-side fans query right after confirms the change is
		// on the server and not only in the label.
		home.findViewById(R.id.followImageButton).performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return "取消关注".equals(follow.getText().toString());
			}
		});
		assertEquals(id(me), service.invokeFans(null, id(other), 10, 1).get(0).getId());
		// Tapping the label itself undoes the follow, so both views share the follow toggle.
		follow.performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return "关注".equals(follow.getText().toString());
			}
		});
		assertEquals(0, service.invokeFans(null, id(other), 10, 1).size());

		// The photo count in the header is clickable and starts the photo wall for this user.
		header.findViewById(R.id.zhaopianTextView).performClick();
		Intent photos = shadowOf(home).getNextStartedActivity();
		assertEquals(UserPhotoActivity.class.getName(), photos.getComponent().getClassName());
		UserPhotoActivity photoWall = Robolectric.buildActivity(UserPhotoActivity.class, photos).setup().get();
		final GridView gridView = (GridView) photoWall.findViewById(R.id.gridview);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return gridView.getAdapter().getCount() == 1;
			}
		});
		// The grid's only item opens the travel it belongs to, identified by the travelId extra.
		shadowOf(gridView).performItemClick(0);
		Intent opened = shadowOf(photoWall).getNextStartedActivity();
		assertEquals(travelId, opened.getStringExtra("travelId"));

		// Logged out, following asks for a login first.
		new CommonPreferenceDAO(app).Logout();
		// A fresh activity after logout, so it reads the logged-out state on create rather than
		// keeping the earlier one.
		UserHomeActivity guest = Robolectric.buildActivity(UserHomeActivity.class, userIntent(id(other))).setup()
				.get();
		// With no session the tap starts LoginActivity instead of calling the server.
		guest.findViewById(R.id.followImageButton).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent()
				.getClassName());
	}

	/**
	 * Server down from the start: the user's info is neither cached nor fetched, yet the header's
	 * footprints link still carries the userId from the intent.
	 */
	@Test
	public void someonesHomeUnreachedStillOpensHisFootprints() throws Exception {
		// his info neither cached nor fetched: a follow tap does nothing, the footprints open with no face
		ApiServer.stop();
		UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class, userIntent(id(other))).setup().get();
		// Lets the failed loads finish, so the follow tap and the header are checked after the
		// error path has run.
		ServerTestSupport.waitForLoads();
		// With no user loaded the tap must not throw; the test asserts no effect beyond surviving
		// it.
		home.findViewById(R.id.followImageButton).performClick();
		ListView travels = (ListView) home.findViewById(R.id.userHomeTravelListView);
		// The footprints text sits in the header at position 0, reached through the adapter as in
		// the first test.
		travels.getAdapter().getView(0, null, travels).findViewById(R.id.zujiTextView).performClick();
		Intent track = shadowOf(home).getNextStartedActivity();
		assertEquals(TrackZoneHomeAcitivity.class.getName(), track.getComponent().getClassName());
		assertEquals(id(other), track.getStringExtra("userId"));
	}

	/**
	 * Fans span two pages (11 users at 10 per page). The follows list has one entry, which
	 * exercises load-more, pull-to-refresh and follow or unfollow from a row.
	 */
	@Test
	public void followsAndFansPageRefreshAndFollowFromARow() throws Exception {
		// Each fan is a freshly registered user who follows me with his own session.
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
				// 12 fan rows are header, 10 users and footer; 3 follow rows are header, the other
				// user and footer.
				return fans.getAdapter().getCount() == 12 && follows.getAdapter().getCount() == 3;
			}
		});
		// The footer is always the adapter's last position; clicking it loads page 2.
		View footer = fans.getAdapter().getView(fans.getAdapter().getCount() - 1, null, fans);
		footer.performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Page 2 adds the 11th fan: header plus 11 users plus footer makes 13.
				return fans.getAdapter().getCount() == 13;
			}
		});

		// a new fan shows on top after a pull down
		final LoginEntity newFan = ServerTestSupport.register("newfan");
		service.invokeFollow(newFan.getSessionId(), id(me));
		// A 600-pixel drag down from the top triggers refresh, which reloads only page 1, so the
		// count falls back to 12.
		pull(fans, 0, 600);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Index 1 is the first user under the header; the newest fan must come first after
				// refresh.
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
		// The server's follows list for me, newest first, now starts with the fan followed back
		// from the row.
		assertEquals(id(newFan), service.invokeFollows(null, id(me), 10, 1).get(0).getId());

		// the follow tab, and unfollow from a row
		screen.findViewById(R.id.attentionText).performClick();
		assertEquals(View.VISIBLE, follows.getVisibility());
		assertEquals(View.GONE, fans.getVisibility());
		// The follows list was loaded at start, so its first user row still holds the other user.
		assertEquals(id(other), ((UserEntity) follows.getAdapter().getItem(1)).getId());
		follows.getAdapter().getView(1, null, follows).findViewById(R.id.set_attention).performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return "取消关注成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(0, service.invokeFans(null, id(other), 10, 1).size());
		// Row clicks open that user's home, passing the row's user id.
		shadowOf(follows).performItemClick(1);
		assertEquals(id(other), shadowOf(screen).getNextStartedActivity().getStringExtra("userId"));
	}

	/**
	 * Both tabs with 11 mutual follows: after an empty page 3, a refresh must reset paging so
	 * load-more brings page 2 back.
	 */
	@Test
	public void followsAndFansPageAgainAfterTheLastPageAndARefresh() throws Exception {
		// Each friend follows me and is followed back, so fans and follows both hold 11 users.
		for (int i = 0; i < 11; i++) {
			LoginEntity user = ServerTestSupport.register("friend");
			service.invokeFollow(user.getSessionId(), id(me));
			service.invokeFollow(me.getSessionId(), id(user));
		}
		PersonalFunsActivity screen = Robolectric.buildActivity(PersonalFunsActivity.class, userIntent(id(me)))
				.setup().get();
		// Pairs of tab label and list id, so the same paging checks run on both tabs.
		int[][] tabs = { { R.id.funsText, R.id.funsListview }, { R.id.attentionText, R.id.attentionListView } };
		for (int[] tab : tabs) {
			screen.findViewById(tab[0]).performClick();
			ListView list = (ListView) screen.findViewById(tab[1]);
			// rows() also waits on LOADS_DONE, so each step begins with no load still running.
			rows(list, 12);
			footer(list).performClick();
			rows(list, 13);
			// page 3 is empty
			footer(list).performClick();
			// The third page returns nothing; rows() could not tell that apart from a load still
			// in flight, so this waits for the loads alone.
			ServerTestSupport.waitForLoads();
			// After the refresh the list is back to page 1. The next footer click must fetch page
			// 2 again: 12, then 13.
			pull(list, 0, 600);
			rows(list, 12);
			footer(list).performClick();
			rows(list, 13);
		}
	}

	/**
	 * Per linked-account type, the friend list fits on one page; a load-more past the end adds no
	 * row and hides the footer spinner.
	 */
	@Test
	public void snsFriendsLoadMoreAfterTheLastPageAddsNoRowAgainAndEnds() throws Exception {
		// The three arrays run in parallel: app type code, sign-in stub service and the server's
		// site key for binding.
		int[] types = { 10, 11, 15 };
		String[] services = { SignInService.SINA, SignInService.RENREN, SignInService.DOUBAN };
		String[] sites = { "sina", "xn", "db" };
		for (int i = 0; i < types.length; i++) {
			// Signing out first makes the next signIn produce a fresh account for the other user
			// to bind.
			SignInService.signOut(services[i]);
			// Binds that account's uid to the other user on the server under this site.
			call("setBind", "sessionId", other.getSessionId(), "site", sites[i], "uid",
					SignInService.signIn(services[i]).uid);
			// A second sign-out and sign-in yields the account the device is bound with, whose
			// friends the list then shows.
			SignInService.signOut(services[i]);
			SignInService.Account mine = SignInService.signIn(services[i]);
			Share share = new Share();
			share.accessToken = mine.token;
			share.uid = mine.uid;
			// Stores the token and uid under the type code, so FriendListActivity for that type
			// finds a bound account without a sign-in screen.
			new ShareBindManager(app).saveBindShareData(types[i], share);
			ListView list = friendList(types[i]);
			// Three rows: header, the other user found among the account's friends, footer.
			rows(list, 3);
			footer(list).performClick();
			ServerTestSupport.waitForLoads();
			assertEquals(3, list.getAdapter().getCount());
			// An invisible spinner means the load-more ended instead of staying in progress.
			assertEquals(View.INVISIBLE, footer(list).findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		}
	}

	/**
	 * A friend list opened with the NAME type has no bound account behind it; load-more and
	 * refresh must both still stop their spinners.
	 */
	@Test
	public void friendsListOfNoServiceStillEndsLoadMoreAndRefresh() throws Exception {
		ListView list = friendList(FriendListActivity.NAME);
		footer(list).performClick();
		ServerTestSupport.waitForLoads();
		assertEquals(View.INVISIBLE, footer(list).findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		pull(list, 0, 600);
		ServerTestSupport.waitForLoads();
		// Position 0 is the pull header, and its spinner must be hidden after the refresh
		// completes.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list)
				.findViewById(R.id.xlistview_header_progressbar).getVisibility());
	}

	/**
	 * The search takes the query text when it is triggered, not when its task finally runs, so
	 * clearing the field meanwhile does not empty the query.
	 */
	@Test
	public void searchingByNameSendsTheTextTypedWhenTheSearchStarted() throws Exception {
		FriendSearchActivity search = Robolectric.buildActivity(FriendSearchActivity.class).setup().get();
		ListView found = (ListView) search.findViewById(R.id.display_frined_listview);
		// the pool is busy: the search waits while one types on
		final CountDownLatch busy = new CountDownLatch(1);
		// Five tasks that block on the latch hold the shared HTTP pool, so the search triggered by
		// typing queues behind them.
		for (int i = 0; i < 5; i++) {
			HttpTaskManager.getInstance().submit(new Runnable() {
				public void run() {
					try {
						busy.await();
					} catch (InterruptedException e) {
					}
				}
			});
		}
		// Editable edits fire the same text watchers as typing.
		Editable typed = ((EditText) search.findViewById(R.id.look_content)).getText();
		typed.append("othe");
		// Cleared before the queued search can run; a search that read the field late would send
		// an empty query.
		typed.clear();
		// Frees the pool so the queued search runs.
		busy.countDown();
		ServerTestSupport.waitForLoads();
		// One row, the other user, proves the search used the text typed when it started.
		assertEquals(1, found.getAdapter().getCount());
		assertEquals(name(other), text(found.getAdapter().getView(0, null, found), R.id.userNameText));
	}

	/**
	 * After a follow the found row keeps its followed look when rebound. Offline, each tap
	 * attempts unfollow again rather than flipping back to follow.
	 */
	@Test
	public void aFoundUsersRowKeepsTheFollowAndTriesAFailedUnfollowAgain() throws Exception {
		FriendSearchActivity search = Robolectric.buildActivity(FriendSearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.look_content)).setText(name(other));
		final ListView found = (ListView) search.findViewById(R.id.display_frined_listview);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return found.getAdapter().getCount() == 1;
			}
		});
		// Built with no convertView; it is reused below to mimic a scrolled-out row being bound
		// again.
		View row = found.getAdapter().getView(0, null, found);
		row.findViewById(R.id.set_attention).performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return "关注成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// scrolled off and back, the row shows the follow and its button unfollows
		row = found.getAdapter().getView(0, row, found);
		// The row must show the followed state through its background, with no foreground image.
		ImageView button = (ImageView) row.findViewById(R.id.set_attention);
		assertNull(button.getDrawable());
		// Robolectric records the resource id a drawable was created from, which identifies the
		// unfollow background.
		assertEquals(R.drawable.personal_cancel_attention, shadowOf(button.getBackground()).getCreatedFromResId());
		// offline the unfollow fails, and the next tap tries the unfollow again
		ApiServer.stop();
		// Two taps: if the first failure had flipped the row back to follow, the second would
		// attempt a follow and show another toast.
		for (int i = 0; i < 2; i++) {
			button.performClick();
			ServerTestSupport.waitForLoads();
			assertEquals("取消关注失败", ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * FindFriendActivity's four routes: name search, four linked-account friend lists and phone
	 * contacts, each reaching the other user and opening his home.
	 */
	@Test
	public void findingFriendsByNameBySnsAccountAndByPhoneContacts() throws Exception {
		// the other user has bound an account of each service and has a phone number
		String[] services = { SignInService.SINA, SignInService.RENREN, SignInService.QQ, SignInService.DOUBAN };
		String[] sites = { "sina", "xn", "qq", "db" };
		for (int i = 0; i < services.length; i++) {
			SignInService.signOut(services[i]);
			call("setBind", "sessionId", other.getSessionId(), "site", sites[i], "uid",
					SignInService.signIn(services[i]).uid);
			SignInService.signOut(services[i]);
		}
		// The server number has no spaces, while the contact's number in PhoneContacts has spaces;
		// the contact match only succeeds if the app compares them without spacing.
		call("setuserinfo", "sessionId", other.getSessionId(), "phone", "13800001111");
		// Registers PhoneContacts under the contacts authority, so the app's ContactsContract
		// queries are answered by it.
		ProviderInfo contactsInfo = new ProviderInfo();
		contactsInfo.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(PhoneContacts.class).create(contactsInfo);

		// The controller is kept so the test can pause and resume the screen after each sign-in.
		ActivityController<FindFriendActivity> findController = Robolectric.buildActivity(FindFriendActivity.class)
				.setup();
		FindFriendActivity find = findController.get();

		// by name, as one types
		find.findViewById(R.id.find_friend_search_text).performClick();
		// The intent started by the search field's click is replayed into a real
		// FriendSearchActivity.
		FriendSearchActivity search = Robolectric.buildActivity(FriendSearchActivity.class,
				shadowOf(find).getNextStartedActivity()).setup().get();
		((EditText) search.findViewById(R.id.look_content)).setText("othe");
		final ListView found = (ListView) search.findViewById(R.id.display_frined_listview);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return found.getAdapter().getCount() == 1;
			}
		});
		assertEquals(name(other), text(found.getAdapter().getView(0, null, found), R.id.userNameText));
		shadowOf(found).performItemClick(0);
		assertEquals(id(other), shadowOf(search).getNextStartedActivity().getStringExtra("userId"));

		// among the friends of a Sina, Renren, QQ and Douban account
		int[] buttons = { R.id.find_friend_sina_text, R.id.find_friend_renren_text, R.id.find_friend_qq_text,
				R.id.find_friend_douban_text };
		for (int button : buttons) {
			// not bound yet: the list opens on coming back from the sign-in page
			find.findViewById(button).performClick();
			// Completes the pending sign-in started by the button, standing in for coming back
			// from the sign-in page.
			ServerTestSupport.signIn();
			// The resume is when the screen notices the new binding and starts the friend list.
			findController.pause().resume();
			FriendListActivity friends = Robolectric.buildActivity(FriendListActivity.class,
					shadowOf(find).getNextStartedActivity()).setup().get();
			final ListView list = (ListView) friends.findViewById(R.id.frined_listview);
			ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
				public boolean holds() {
					// Header, the other user and footer.
					return list.getAdapter().getCount() == 3;
				}
			});
			assertEquals(name(other), text(list.getAdapter().getView(1, null, list), R.id.userNameText));
			shadowOf(list).performItemClick(1);
			assertEquals(id(other), shadowOf(friends).getNextStartedActivity().getStringExtra("userId"));
		}

		// among the phone's contacts
		find.findViewById(R.id.find_friend_telphone_text).performClick();
		CallFriendActivity call = Robolectric.buildActivity(CallFriendActivity.class,
				shadowOf(find).getNextStartedActivity()).setup().get();
		final ListView contacts = (ListView) call.findViewById(R.id.display_frined_listview);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Three rows once the contacts matched to app users are loaded; the first row then
				// holds a UserEntity instead of a plain contact.
				return contacts.getAdapter().getCount() == 3 && contacts.getAdapter().getItem(0) instanceof UserEntity;
			}
		});
		assertEquals(name(other), text(contacts.getAdapter().getView(0, null, contacts), R.id.friend_item_name_text));
		shadowOf(contacts).performItemClick(0);
		assertEquals(id(other), shadowOf(call).getNextStartedActivity().getStringExtra("userId"));
		((EditText) call.findViewById(R.id.call_friend_edittext)).setText("aunt");
		// Filtering on "aunt" leaves two rows, with the matching contact at position 1.
		assertEquals(2, contacts.getAdapter().getCount());
		View aunt = contacts.getAdapter().getView(1, null, contacts);
		assertEquals("Aunt May", text(aunt, R.id.friend_item_name_text));
		// The right-hand image on a contact without the app starts an SMS invite.
		aunt.findViewById(R.id.friend_item_right_image).performClick();
		Intent invite = shadowOf(call).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, invite.getAction());
		// The smsto URI carries the contact's number exactly as the provider returned it.
		assertEquals("smsto:13900002222", invite.getDataString());
	}

	/**
	 * Messages from my side, one text and one voice, reach the other user. He reads them from my
	 * home, and the server's unread count for him drops to zero.
	 */
	@Test
	public void messagesTextAndVoiceAreReadByTheOtherUser() throws Exception {
		UserHomeActivity home = openHome(id(other));
		home.findViewById(R.id.user_home_msg).performClick();
		MsgDetailActivity talk = Robolectric.buildActivity(MsgDetailActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals(name(other), ((TextView) talk.findViewById(R.id.nameTextView)).getText().toString());
		final ListView rows = (ListView) talk.findViewById(R.id.msgContentListView);
		final EditText content = (EditText) talk.findViewById(R.id.contentEditText);
		// the (empty) conversation has loaded before one types
		ServerTestSupport.waitForLoads();
		// Sent after the initial load so that load cannot replace the list with an empty
		// conversation.
		content.setText("Hello there");
		talk.findViewById(R.id.submitImageViewButton).performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// One row and an emptied input field show the text was sent and the field reset.
				return rows.getAdapter().getCount() == 1 && content.getText().length() == 0;
			}
		});

		// a voice message: hold the record button, let go, send
		talk.findViewById(R.id.voiceButton).performClick();
		// The voice button opens a dialog; its record view reacts to touch down and up.
		Dialog voice = ShadowDialog.getLatestDialog();
		View record = voice.findViewById(R.id.record_take);
		long t = SystemClock.uptimeMillis();
		// Down then up 1500 ms later, a held press, so recording starts and stops.
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		record.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 5, 5, 0));
		// the microphone: the recorder's output file gets its bytes
		Field path = voice.getClass().getDeclaredField("voicePath");
		path.setAccessible(true);
		OutputStream out = new FileOutputStream((String) path.get(voice));
		// A few bytes so the upload has a non-empty file.
		out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		out.close();
		// Confirming sends the recorded file as the second message.
		voice.findViewById(R.id.voice_ok).performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return rows.getAdapter().getCount() == 2;
			}
		});
		// The other user has two unread messages on the server before he opens the conversation.
		assertEquals(2, call("checkMsg", "sessionId", other.getSessionId()).getInt("msgCount"));

		// the other user opens the conversation from my home
		new UserDAO(app).setLogin(other);
		// openHome waits until my user is cached locally, which the message screen relies on.
		UserHomeActivity myHome = openHome(id(me));
		myHome.findViewById(R.id.user_home_msg).performClick();
		MsgDetailActivity read = Robolectric.buildActivity(MsgDetailActivity.class,
				shadowOf(myHome).getNextStartedActivity()).setup().get();
		final ListView readRows = (ListView) read.findViewById(R.id.msgContentListView);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Both messages appear for the reader, the text first.
				return readRows.getAdapter().getCount() == 2;
			}
		});
		View first = readRows.getAdapter().getView(0, null, readRows);
		assertEquals("Hello there", text(first, R.id.contentTextView));
		assertEquals(View.VISIBLE, first.findViewById(R.id.contentTextView).getVisibility());
		View second = readRows.getAdapter().getView(1, null, readRows);
		assertEquals(View.VISIBLE, second.findViewById(R.id.voiceIMG).getVisibility());
		// Opening the conversation marked both as read on the server.
		assertEquals(0, call("checkMsg", "sessionId", other.getSessionId()).getInt("msgCount"));
	}

	/**
	 * Three notices (like, comment, follow) reach the badge through NoticeService, list newest
	 * first with unread dots, clear the badge when read and open the right screen.
	 */
	@Test
	public void noticesAreListedMarkedOpenedAndCountedOnTheBadge() throws Exception {
		String travelId = service.invokeAddTravel(me.getSessionId(), "Lake trip", "test", "2");
		// Each of the three actions on my travel or profile creates one notice for me.
		service.invokeZan(other.getSessionId(), travelId, "");
		call("comment", "sessionId", other.getSessionId(), "travelId", travelId, "recordId", "", "content", "Lovely");
		service.invokeFollow(other.getSessionId(), id(me));

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the notice poll once; the badge is only set once this service has fetched the
		// count.
		Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				TextView badge = badge(main);
				// The badge shows the count of the three unread notices.
				return badge.getVisibility() == View.VISIBLE && "3".equals(badge.getText().toString());
			}
		});

		// the menu's first row opens the notices
		ListView menu = (ListView) main.findViewById(R.id.navigationListView);
		shadowOf(menu).performItemClick(0);
		// MainActivity hosts its screens as local activities; "Module1" is the one the first menu
		// row starts.
		NotifyActivity notices = (NotifyActivity) main.getLocalActivityManager().getActivity("Module1");
		final ListView rows = (ListView) notices.findViewById(R.id.notifyListview);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return rows.getAdapter().getCount() == 3;
			}
		});
		// Every notice starts unread, marked by its dot.
		for (int i = 0; i < 3; i++)
			assertEquals(View.VISIBLE, rows.getAdapter().getView(i, null, rows).findViewById(R.id.msgPointImageView)
					.getVisibility());
		// newest first: the follow, the comment, the like
		assertEquals(name(other), text(rows.getAdapter().getView(0, null, rows), R.id.infoTextView));
		assertEquals("Lake trip", text(rows.getAdapter().getView(1, null, rows), R.id.infoTextView));
		// read now: the badge goes
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return badge(main).getVisibility() != View.VISIBLE;
			}
		});

		// Row 0, the follow, opens the follower's home; opening it also hides that row's dot.
		shadowOf(rows).performItemClick(0);
		Intent opened = shadowOf(notices).getNextStartedActivity();
		assertEquals(UserHomeActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(id(other), opened.getStringExtra("userId"));
		// A freshly bound row reflects the opened state, so the flag is kept on the item, not just
		// on the old view.
		assertEquals(View.INVISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.msgPointImageView)
				.getVisibility());
		// Row 1, the comment, opens the travel it was left on.
		shadowOf(rows).performItemClick(1);
		opened = shadowOf(notices).getNextStartedActivity();
		assertEquals(TravelDetailSimpleActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(travelId, opened.getStringExtra("travelId"));
	}

	/** The badge on the bottom bar of the screen shown in MainActivity. */
	private static TextView badge(MainActivity main) {
		// The current local activity, not MainActivity, owns the bottom bar, so the lookup goes
		// through whichever screen is shown.
		return (TextView) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.bottomNoticeText);
	}

	/**
	 * Opens a user's home and returns once that user's record is in the local UserDAO cache, so
	 * screens opened from it find the user.
	 */
	private UserHomeActivity openHome(String userId) throws Exception {
		final UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class, userIntent(userId)).setup()
				.get();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Looks up by the userId the activity was started with.
				return new UserDAO(home).getOne(null, "id = ?", new String[] { home.getIntent().getStringExtra(
						"userId") }) != null;
			}
		});
		return home;
	}

	/** The phone's contacts: two people, one of them with the app. */
	public static class PhoneContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Phone-number queries go to a /data/phones path and filter by contact; every other
			// query lists the contacts.
			if (uri.getPath().startsWith("/data/phones")) {
				MatrixCursor phones = new MatrixCursor(new String[] { "contact_id", "data1" });
				// Only these exact selection strings match; any other selection gets an empty
				// cursor with the same columns.
				if ("contact_id = 1".equals(selection))
					phones.addRow(new Object[] { 1, "138 0000 1111" });
				if ("contact_id = 2".equals(selection))
					phones.addRow(new Object[] { 2, "13900002222" });
				return phones;
			}
			// Null photo ids, so no contact photo is loaded.
			MatrixCursor contacts = new MatrixCursor(new String[] { "_id", "display_name", "photo_id" });
			contacts.addRow(new Object[] { 1, "Olly Other", null });
			contacts.addRow(new Object[] { 2, "Aunt May", null });
			return contacts;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Simulates a drag: down at y=from, two moves to from+by/2 and from+by, then up; pull(list, 0,
	 * 600) drags 600 px down from the top.
	 */
	private static void pull(View list, float from, float by) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, from + by / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, from + by, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, from + by, 0));
	}

	/**
	 * Opens FriendListActivity for a linked-account type code or NAME, passed through the TYPE
	 * extra.
	 */
	private static ListView friendList(int type) {
		FriendListActivity friends = Robolectric.buildActivity(FriendListActivity.class,
				new Intent().putExtra(FriendListActivity.TYPE, type)).setup().get();
		return (ListView) friends.findViewById(R.id.frined_listview);
	}

	/** The load-more footer, the list's last row. */
	private static View footer(ListView list) {
		// Building the last position is enough, since a list of headers and footers returns the
		// footer view itself.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** Waits for the loads started so far and for the list's rows, header and footer included. */
	private static void rows(final ListView list, final int count) throws InterruptedException {
		// Both the row count and LOADS_DONE must hold, so a count reached early while a load is
		// still running does not end the wait.
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() == count && ServerTestSupport.LOADS_DONE.holds();
			}
		});
	}

	/**
	 * Every screen for one user reads it from the "userId" extra.
	 */
	private static Intent userIntent(String userId) {
		Intent intent = new Intent();
		intent.putExtra("userId", userId);
		return intent;
	}

	/**
	 * Messages tab: conversations list newest first with their last message and unread dot.
	 * Replying marks one read, and the badge drops from 3 to 1.
	 */
	@Test
	public void noticesMessagesTabListsConversationsAndOpensOne() throws Exception {
		LoginEntity third = ServerTestSupport.register("third");
		// Three unread messages from two senders, the third user's last, so his conversation sorts
		// first.
		call("addMsg", "sessionId", other.getSessionId(), "toUserId", id(me), "content", "Hi from other");
		call("addMsg", "sessionId", third.getSessionId(), "toUserId", id(me), "content", "First");
		call("addMsg", "sessionId", third.getSessionId(), "toUserId", id(me), "content", "Second");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ListView menu = (ListView) controller.get().findViewById(R.id.navigationListView);
		// Clicking through the ListView itself runs the item listener the same way the shadow
		// does.
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		NotifyActivity notify = (NotifyActivity) controller.get().getLocalActivityManager().getCurrentActivity();
		final TextView badge = (TextView) notify.findViewById(R.id.bottomNoticeText);
		notify.findViewById(R.id.msgTextView).performClick();
		final ListView conversations = (ListView) notify.findViewById(R.id.msgListview);
		assertEquals(View.VISIBLE, conversations.getVisibility());
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Two conversations carry three unread messages, and the badge counts messages,
				// not conversations.
				return conversations.getAdapter().getCount() == 2 && "3".equals(badge.getText().toString());
			}
		});
		View newest = conversations.getAdapter().getView(0, null, conversations);
		assertEquals(name(third), text(newest, R.id.userNameTextView));
		assertEquals("Second", text(newest, R.id.contentTextView));
		assertEquals(View.VISIBLE, newest.findViewById(R.id.msgPointImageView).getVisibility());
		assertEquals("Hi from other", text(conversations.getAdapter().getView(1, null, conversations),
				R.id.contentTextView));

		// Opens the third user's conversation, started with his details in the intent.
		conversations.performItemClick(newest, 0, 0);
		MsgDetailActivity talk = Robolectric.buildActivity(MsgDetailActivity.class,
				shadowOf(notify).getNextStartedActivity()).setup().get();
		final ListView rows = (ListView) talk.findViewById(R.id.msgContentListView);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Two received messages, and LOADS_DONE so the read-marking load is complete
				// before the reply.
				return rows.getAdapter().getCount() == 2 && ServerTestSupport.LOADS_DONE.holds();
			}
		});
		assertEquals(name(third), ((TextView) talk.findViewById(R.id.nameTextView)).getText().toString());
		((EditText) talk.findViewById(R.id.contentEditText)).setText("Hello third");
		talk.findViewById(R.id.submitImageViewButton).performClick();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return rows.getAdapter().getCount() == 3;
			}
		});

		// back on the list: the conversation is read, its last message mine, and the badge counts it off
		talk.finish();
		// Pause and resume on MainActivity makes the notices screen reload its list and count.
		controller.pause().resume();
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// Only the other user's single message is left unread.
				return "1".equals(badge.getText().toString()) && ServerTestSupport.LOADS_DONE.holds();
			}
		});
		newest = conversations.getAdapter().getView(0, null, conversations);
		assertEquals("Hello third", text(newest, R.id.contentTextView));
		assertEquals(View.INVISIBLE, newest.findViewById(R.id.msgPointImageView).getVisibility());
	}

	private static String id(LoginEntity login) {
		return login.getUser().getId();
	}

	private static String name(LoginEntity login) {
		return login.getUser().getName();
	}

	/**
	 * Text of a TextView inside a row or header, for comparing as a String.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** A small JPEG file, as the camera leaves one. */
	private String picture() throws Exception {
		// 40 by 30 pixels at JPEG quality 80: small but a decodable image.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// nanoTime in the name keeps files from separate calls apart in the shared cache
		// directory.
		File file = new File(app.getCacheDir(), "pic" + System.nanoTime() + ".jpg");
		OutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		return file.getAbsolutePath();
	}

	/** A call the other users make to the API server (form POST), answered as JSON. */
	private static JSONObject call(String name, String... params) throws Exception {
		// Params are name, value pairs; an odd count runs past the array end. For call("checkMsg",
		// "sessionId", "s1") the body is "sessionId=s1".
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			body.append(i == 0 ? "" : "&").append(params[i]).append("=").append(URLEncoder.encode(params[i + 1], "UTF-8"));
		// Posts to the API server's mobile endpoint named by the first argument.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://www.travel-api.example/Mobile/" + name)
				.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
		InputStream in = connection.getInputStream();
		// The \A delimiter makes next() return the whole stream as one token.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		// An empty response body becomes an empty JSON object rather than failing to parse.
		JSONObject answer = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
		in.close();
		return answer;
	}
}
