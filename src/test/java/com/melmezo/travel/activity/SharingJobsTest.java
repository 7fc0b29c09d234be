/*
 * Robolectric tests that drive the sharing screens against a test server, which is started before
 * and stopped after each test, with the user "sharer" logged in. Each test follows the same order.
 * A tap on a site's button is followed by ServerTestSupport.signIn(), and the screen is paused and
 * resumed before its state is read. Results are checked in ShareBindManager, in the posts
 * SignInService records, or in the last WeChat request that WXAPIFactory holds. The helpers build
 * the fixtures: travel creates a travel on the server and copies it locally, share opens
 * ShareActivity for it, and lastPost finds the newest recorded post for a site.
 */
package com.melmezo.travel.activity;

import static com.melmezo.travel.ServerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.ServerTestSupport;
import com.melmezo.travel.common.share.ShareBindManager;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.views.ImageEdittext;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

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

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import snsstub.SignInService;

@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
	/**
	 * Session and user of the "sharer" login, set afresh in setUp for each test; the travel helper
	 * and the uid check read its session id and user id.
	 */
	private LoginEntity login;
	/**
	 * Talks to the test server directly, outside any screen, to create and read travels and user
	 * info for the asserts.
	 */
	private TravelService service = new TravelService();

	@Before
	public void setUp() throws Exception {
		// The server is started before logIn, and tearDown stops it after each test.
		ServerTestSupport.startServer();
		login = ServerTestSupport.logIn(RuntimeEnvironment.getApplication(), "sharer");
	}

	@After
	public void tearDown() {
		ServerTestSupport.stopServer();
	}

	/**
	 * Walks the recorded posts from the end, so the most recent post to the given site is
	 * returned, or null when that site has none; the waitFor conditions below poll on that null.
	 */
	private static SignInService.Post lastPost(String site) {
		List<SignInService.Post> posts = SignInService.getPosts();
		for (int i = posts.size() - 1; i >= 0; i--) {
			if (posts.get(i).service.equals(site))
				return posts.get(i);
		}
		return null;
	}

	/** A travel of the logged-in user on the server, kept locally as the app keeps the ones it shows. */
	private TravelEntity travel(String title, String status) {
		// Adds the travel on the server, then reads it back by the returned id, so the local copy
		// and the share intent carry the server's user name and cover.
		String id = service.invokeAddTravel(login.getSessionId(), title, "0", status);
		TravelEntity travel = service.invokeTravel(id);
		new TravelDAO(RuntimeEnvironment.getApplication()).insert(travel);
		return travel;
	}

	/** The share screen as TravelDetailSimpleActivity opens it. */
	private static ActivityController<ShareActivity> share(TravelEntity travel) {
		// Built with the same four extras the detail screen passes: id, user name, title and cover
		// of the travel.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
		intent.putExtra("travelId", travel.getId());
		intent.putExtra("travelUserName", travel.getUserName());
		intent.putExtra("travelTitle", travel.getTitle());
		intent.putExtra("travelImg", travel.getCover());
		// setup() takes the activity through create, start and resume, so the screen is ready for
		// clicks when it is returned.
		return Robolectric.buildActivity(ShareActivity.class, intent).setup();
	}

	@Test
	public void bindsSwitchesAndUnbindsAnAccount() throws Exception {
		ActivityController<ShareSettingActivity> controller = Robolectric.buildActivity(ShareSettingActivity.class)
				.setup();
		final ShareSettingActivity setting = controller.get();
		// Bind step: tap the Sina row, sign in, then pause and resume the screen before its texts
		// are read.
		setting.findViewById(R.id.share_bind_sina_layout).performClick();
		ServerTestSupport.signIn();
		controller.pause().resume();
		TextView open = (TextView) setting.findViewById(R.id.share_bind_open_sina_text);
		assertEquals("已开启绑定", open.getText().toString());
		// The uid stored locally under key 10 must equal the Sina user id the server now holds for
		// this user, so the binding shows on both sides.
		assertEquals(new ShareBindManager(setting).getBindShare(10).uid,
				service.invokeUserInfo(login.getSessionId(), login.getUser().getId()).getSinaUserId());

		// Each tap on the opened text flips isOpen of the stored binding, off and then back on,
		// while the binding itself stays stored.
		open.performClick();
		assertFalse(new ShareBindManager(setting).getBindShare(10).isOpen);
		open.performClick();
		assertTrue(new ShareBindManager(setting).getBindShare(10).isOpen);

		// Tapping the bind text of a bound account opens a confirm dialog, and the binding is
		// still stored until the dialog's positive button is pressed.
		setting.findViewById(R.id.share_bind_sina_text).performClick();
		assertNotNull(new ShareBindManager(setting).getBindShare(10));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains the main looper so the unbind has run; afterwards the binding is gone and the
		// text shows the unbound label again.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(new ShareBindManager(setting).getBindShare(10));
		assertEquals("点击绑定", open.getText().toString());
	}

	@Test
	public void sharesATravelToOpenAccountsAndWeChat() throws Exception {
		TravelEntity travel = travel("Lhasa", "2");
		ActivityController<ShareActivity> controller = share(travel);
		ShareActivity activity = controller.get();
		// Sina and QQ are both bound here; the third tap on share_qq, after the resume, switches
		// QQ off, so only Sina should get the text.
		activity.findViewById(R.id.share_sina).performClick();
		ServerTestSupport.signIn();
		activity.findViewById(R.id.share_qq).performClick();
		ServerTestSupport.signIn();
		controller.pause().resume();
		activity.findViewById(R.id.share_qq).performClick(); // QQ bound but switched off
		// Post count taken before submitting: exactly one more post must appear, the Sina one,
		// which shows QQ was skipped.
		int qqPosts = SignInService.getPosts().size();
		((ImageEdittext) activity.findViewById(R.id.share_edit)).setText("Lhasa in spring");
		activity.findViewById(R.id.share_submit).performClick();
		// Polls until a Sina post is recorded, since the post is not there yet when performClick
		// returns.
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return lastPost(SignInService.SINA) != null;
			}
		});
		SignInService.Post post = lastPost(SignInService.SINA);
		assertEquals("Lhasa in spring", post.text);
		assertEquals(qqPosts + 1, SignInService.getPosts().size());

		// A fresh share screen for the same public travel: WeChat gets a request with scene 1
		// whose web page URL ends with the travel's id.
		activity = share(travel).get();
		activity.findViewById(R.id.share_weixin).performClick();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		assertEquals(1, req.scene);
		assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("/" + travel.getId()));

		// Only its author may see it, or it is not on the server yet: refused.
		share(travel("Diary", "0")).get().findViewById(R.id.share_weixin).performClick();
		// The status "0" travel above is refused with private_share_tip.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.private_share_tip),
				ShadowToast.getTextOfLatestToast());
		// A travel made only on the device: its id comes from getNewLocalId and its state is 1, so
		// sharing it shows unsync_share_tip, even though its status is "2" like the travel shared
		// above.
		TravelEntity local = new TravelEntity();
		TravelDAO travelDAO = new TravelDAO(activity);
		local.setId(travelDAO.getNewLocalId());
		local.setUserId(login.getUser().getId());
		local.setTitle("Draft");
		local.setStatus("2");
		local.setState(1);
		travelDAO.insert(local);
		share(local).get().findViewById(R.id.share_weixin).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unsync_share_tip),
				ShadowToast.getTextOfLatestToast());
		// Neither refused share sent anything, so the last WeChat request is still the one from
		// the public travel.
		assertEquals(req, WXAPIFactory.getLastReq());
	}

	@Test
	public void sharesANewPhotoWhenSaved() throws Exception {
		final TravelEntity travel = travel("Xi'an", "2");
		// A real 40x30 JPEG on disk, because the description screen is given a file path rather
		// than an image.
		File photo = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddPhotoDescriptionActivity.class);
		intent.putExtra("path", photo.getPath());
		// No voice note: the extra is set explicitly to null.
		intent.putExtra("voicePath", (String) null);
		intent.putExtra("photoposition", 0);
		ActivityController<AddPhotoDescriptionActivity> controller = Robolectric.buildActivity(
				AddPhotoDescriptionActivity.class, intent).setup();
		final AddPhotoDescriptionActivity activity = controller.get();
		// Douban is bound from the photo screen itself, with the same sign-in and pause/resume
		// sequence, before the photo is saved.
		activity.findViewById(R.id.share_douban).performClick();
		ServerTestSupport.signIn();
		controller.pause().resume();
		int posts = SignInService.getPosts().size();
		// Saving: the first wait is for the screen to start its next activity, the second for the
		// Douban post, whose pic must be the saved photo's path.
		activity.findViewById(R.id.topRightImageButton).performClick();
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return shadowOf(activity).getNextStartedActivity() != null;
			}
		});
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return lastPost(SignInService.DOUBAN) != null;
			}
		});
		assertEquals(posts + 1, SignInService.getPosts().size());
		assertEquals(photo.getPath(), lastPost(SignInService.DOUBAN).pic);
		// Exactly one local record joins this travel to the photo path, so the save stored the
		// photo once.
		assertEquals(1, new RecordDAO(activity).query(null, "travelId = ? and pic = ?",
				new String[] { travel.getId(), photo.getPath() }, null).size());
	}
}
