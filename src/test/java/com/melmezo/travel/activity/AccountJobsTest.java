/*
 * Drives the account screens end to end against the local API server: registration, password and
 * third-party login, the Mine page with its travel deletion and face upload, logout, and the
 * settings screen's sharing, recommended apps, update check, sync and save switches. Each test
 * starts the server in setUp and stops it in tearDown, makes its own users through
 * ServerTestSupport, builds each activity with Robolectric from the intent the screen before it
 * started, and polls the main looper until a toast, a finishing activity, local storage or the
 * server matches. Checks read both the app's stored state (CommonPreferenceDAO, UserDAO,
 * TravelDAO) and the server through TravelService.
 */
package com.melmezo.travel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.ServerTestSupport;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.common.notice.NoticeService;
import com.melmezo.travel.common.share.ShareBindManager;
import com.melmezo.travel.common.update.TravelUpdateService;
import com.melmezo.travel.common.update.UpgradeService;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.views.MultiSelectDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import snsstub.SignInService;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * JUnit makes a new instance for each test, so this service is not carried between tests; it
	 * sets up data on the server and reads it back to check what the screens did.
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
	 * Polls through ServerTestSupport, running the main looper between checks and failing after
	 * about ten seconds.
	 */
	private static void waitFor(ServerTestSupport.Condition condition) throws InterruptedException {
		ServerTestSupport.waitFor(condition);
	}

	/**
	 * Only the latest toast counts, so a wanted toast that another replaces before a poll is
	 * missed and the wait times out.
	 */
	private static void waitToast(final String text) throws InterruptedException {
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * isFinishing turns true as soon as the activity calls finish, before it is destroyed.
	 */
	private static void waitFinished(final Activity activity) throws InterruptedException {
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return activity.isFinishing();
			}
		});
	}

	/**
	 * Sets the text directly, with no key events; the id must name an EditText in that activity's
	 * layout, or the cast throws.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void registerFromLoginLeavesTheUserLoggedIn() throws Exception {
		// Registered first, so that its email is already taken when the form reuses it below.
		LoginEntity taken = ServerTestSupport.register("reg");
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		login.findViewById(R.id.account_register).performClick();
		// Robolectric records the started intent instead of launching it, so the registration
		// screen is built from that intent.
		Intent intent = shadowOf(login).getNextStartedActivity();
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, intent).setup().get();

		type(regist, R.id.regist_name_edit, "Rita");
		type(regist, R.id.regist_email_phone_edit, taken.getUser().getEmail());
		type(regist, R.id.regist_password_edit, "pw");
		type(regist, R.id.regist_againpassword_edit, "pw");
		regist.findViewById(R.id.regist_commit_image).performClick();
		waitToast("email exists");
		CommonPreferenceDAO cpd = new CommonPreferenceDAO(regist);
		// The refused registration leaves the stored login state empty.
		assertFalse(cpd.isLogined());

		// Only the email changes; the name and both passwords typed before stay in their fields.
		type(regist, R.id.regist_email_phone_edit, "rita@travel.example");
		regist.findViewById(R.id.regist_commit_image).performClick();
		waitFinished(regist);
		assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
		assertTrue(cpd.isLogined());
		assertEquals("Rita", cpd.getLoginUserName());
		// Also checks on the server, through the session and user id stored locally, that the
		// account carries the typed name.
		assertEquals("Rita", service.invokeUserInfo(cpd.getSessionId(), cpd.getLoginUserId()).getName());

		// back on the login screen, which closes itself
		controller.pause().resume();
		assertTrue(login.isFinishing());
	}

	@Test
	public void logInStoresSessionUserTravelsAndStartsNotices() throws Exception {
		LoginEntity lena = ServerTestSupport.register("lena");
		// One travel for lena, so that the login's sync has a row to store locally.
		service.invokeAddTravel(lena.getSessionId(), "Alps", "test", "2");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		login.findViewById(R.id.login_btn).performClick();
		// With the email empty the toast comes at once, before any request, so the assertion needs
		// no wait.
		assertEquals(login.getString(R.string.uname_pls), ShadowToast.getTextOfLatestToast());
		type(login, R.id.account_edt_email, lena.getUser().getEmail());
		login.findViewById(R.id.login_btn).performClick();
		// Likewise for an email with no password.
		assertEquals(login.getString(R.string.psw_pls), ShadowToast.getTextOfLatestToast());

		type(login, R.id.account_edt_psw, "wrong");
		login.findViewById(R.id.login_btn).performClick();
		// A wrong password does reach the server; its refusal arrives as a toast and the screen
		// stays open.
		waitToast("wrong email or password");
		assertFalse(login.isFinishing());

		type(login, R.id.account_edt_psw, "secret");
		login.findViewById(R.id.login_btn).performClick();
		waitFinished(login);
		final CommonPreferenceDAO cpd = new CommonPreferenceDAO(login);
		assertTrue(cpd.isLogined());
		assertEquals(lena.getUser().getId(), cpd.getLoginUserId());
		assertEquals(lena.getUser().getName(),
				new UserDAO(login).getOne(null, "id = ?", new String[] { cpd.getLoginUserId() }).getName());
		// Login starts NoticeService; getNextStartedService takes the earliest started service not
		// yet read, so a service started earlier in the test would be read first.
		assertEquals(NoticeService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());
		final TravelDAO travelDAO = new TravelDAO(login);
		// The travels reach TravelDAO in the background after the screen closes, so the row count
		// is polled.
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return travelDAO.query(null, "userId = ?", new String[] { cpd.getLoginUserId() }, null).size() == 1;
			}
		});
		assertEquals("Alps", travelDAO.query(null, "userId = ?", new String[] { cpd.getLoginUserId() }, null).get(0)
				.getTitle());
	}

	@Test
	public void enterKeyInThePasswordLogsInOnce() throws Exception {
		LoginEntity lena = ServerTestSupport.register("lena");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.account_edt_email, lena.getUser().getEmail());
		type(login, R.id.account_edt_psw, "secret");
		EditText psw = (EditText) login.findViewById(R.id.account_edt_psw);
		// A full press, down then up, is sent to the password field, as a keyboard's Enter would
		// be.
		psw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		psw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		waitFinished(login);
		// Waits for every load, so that a second login the key might have started has shown its
		// dialog before the count below.
		ServerTestSupport.waitForLoads();
		// getShownDialogs keeps every dialog shown in the test: exactly one, already dismissed,
		// means one login ran and it ended.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
	}

	@Test
	public void thirdPartyLogInWithEachBoundSite() throws Exception {
		// tia is logged in before the share screen opens, so each binding below is made for her
		// account.
		final LoginEntity tia = ServerTestSupport.logIn(RuntimeEnvironment.getApplication(), "tia");
		final ShareSettingActivity share = Robolectric.buildActivity(ShareSettingActivity.class).setup().get();
		final int[] rows = { R.id.share_bind_sina_layout, R.id.share_bind_qq_layout, R.id.share_bind_renren_layout,
				R.id.share_bind_douban_layout };
		// Each row starts the sign-in of its site; signIn goes through the page the app opened and
		// waits until it closes.
		for (int row : rows) {
			share.findViewById(row).performClick();
			ServerTestSupport.signIn();
		}
		UserEntity user = service.invokeUserInfo(tia.getSessionId(), tia.getUser().getId());
		assertTrue(user.getSinaUserId().length() > 0 && user.getQqUserId().length() > 0
				&& user.getXnUserId().length() > 0 && user.getDbUserId().length() > 0);

		CommonPreferenceDAO cpd = new CommonPreferenceDAO(share);
		int[] buttons = { R.id.snsloginSinaCon, R.id.snsloginQQCon, R.id.snsloginRRCon, R.id.snsloginDBCon };
		for (int button : buttons) {
			// Logging out first gives each pass a logged-out LoginActivity; the site's button must
			// log back in as tia through the binding made above.
			cpd.Logout();
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			login.findViewById(button).performClick();
			ServerTestSupport.signIn();
			waitFinished(login);
			assertTrue(cpd.isLogined());
			assertEquals(tia.getUser().getId(), cpd.getLoginUserId());
			// Asked with an empty user id; the assertion expects the session's own user back.
			assertEquals(tia.getUser().getName(), service.invokeUserInfo(cpd.getSessionId(), "").getName());
		}
	}

	/** Logs in with the QQ button of a new LoginActivity, through the sign-in page; answers the screen. */
	private static LoginActivity logInWithQQ() throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.snsloginQQCon).performClick();
		ServerTestSupport.signIn();
		return login;
	}

	@Test
	public void thirdPartyLogInWithANewAccountOrAFailedServer() throws Exception {
		SignInService.signOut(SignInService.QQ);
		CommonPreferenceDAO cpd = new CommonPreferenceDAO(RuntimeEnvironment.getApplication());
		// an account bound to nobody: a new user named as on QQ, the same user the next time
		waitFinished(logInWithQQ());
		assertTrue(cpd.isLogined());
		String id = cpd.getLoginUserId();
		// The new user takes the name that SignInService gives for the QQ account.
		assertEquals(SignInService.signIn(SignInService.QQ).name, service.invokeUserInfo(cpd.getSessionId(), "")
				.getName());
		cpd.Logout();
		waitFinished(logInWithQQ());
		// The same user id comes back, so the first login bound the account and no second user was
		// made.
		assertEquals(id, cpd.getLoginUserId());

		// the server can't be reached: nothing is bound and nobody is logged in
		cpd.Logout();
		// Clears the local binding for 13 before the failing login, so the assertNull below shows
		// that the failed attempt stored none.
		new ShareBindManager(RuntimeEnvironment.getApplication()).clearBindShare(13);
		// Stops the server while the proxy properties still point at its port, so the app's
		// requests fail.
		ApiServer.stop();
		// The sign-in page closes, but LoginActivity stays open.
		assertFalse(logInWithQQ().isFinishing());
		assertFalse(cpd.isLogined());
		assertNull(new ShareBindManager(RuntimeEnvironment.getApplication()).getBindShare(13));
	}

	@Test
	public void minePageShowsProfileDeletesTravelAndSetsFace() throws Exception {
		final LoginEntity mia = ServerTestSupport.logIn(RuntimeEnvironment.getApplication(), "mia");
		// Two travels and one follower, so the Mine page settles on two rows and a fans count of
		// 1.
		service.invokeAddTravel(mia.getSessionId(), "Coast", "test", "2");
		service.invokeAddTravel(mia.getSessionId(), "Hills", "test", "0");
		service.invokeFollow(ServerTestSupport.register("fan").getSessionId(), mia.getUser().getId());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The pos extra 3 makes MainActivity show MineActivity as its embedded screen, which the
		// cast below relies on.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pos", 3)).setup().get();
		final MineActivity mine = (MineActivity) main.getLocalActivityManager().getCurrentActivity();
		// LocalActivityManager leaves the shadow's parent unset; with it set to main, the
		// activities the Mine screen starts for result are recorded on main, where the face steps
		// below look for them.
		shadowOf(mine).setParent(main);
		final ListView list = (ListView) mine.findViewById(R.id.mineTravelListView);
		final TextView name = (TextView) mine.findViewById(R.id.nameTextView);
		final TextView fans = (TextView) mine.findViewById(R.id.fansTextView);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				// The wrapped adapter's count leaves out the list's header and footer; LOADS_DONE
				// makes sure no load still running can change the name, rows or fans after the
				// wait.
				return mia.getUser().getName().equals(name.getText().toString())
						&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2
						&& ServerTestSupport.LOADS_DONE.holds();
			}
		});
		// The fans label, with the count 1 on a line of its own.
		assertEquals("粉丝\n1", fans.getText().toString());

		// a long press on the first travel, confirmed, hides it and the sync deletes it on the server
		// consumed, so that the item's click does not also open the travel
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Position 1 given above is the first travel, the header taking 0; running the looper lets
		// the hide reach the adapter, leaving 1 of the 2 rows.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		// The sync service is started by hand, with flags 0 and start id 1; it sends the deletion,
		// and mia's travels on the server drop from 2 to 1.
		Robolectric.buildService(TravelUpdateService.class).create().startCommand(0, 1);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return service.invokeMyTravels(mia.getSessionId(), 10, 1).size() == 1;
			}
		});

		// a new face from the gallery, through the crop
		mine.findViewById(R.id.faceImageLoadView).performClick();
		// The face click shows a MultiSelectDialog; its second button, index 1 in multi_btns,
		// starts the gallery pick.
		MultiSelectDialog choose = (MultiSelectDialog) ShadowDialog.getLatestDialog();
		((LinearLayout) choose.findViewById(R.id.multi_btns)).getChildAt(1).performClick();
		// The pick is started for result through main, the parent set above.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 300 by 300 blue picture, saved as JPEG to a temporary file, is the gallery's answer;
		// its file uri goes back as the pick's result.
		Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		File picked = File.createTempFile("picked", ".jpg");
		save(picture, picked);
		shadowOf(mine).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The picked file makes the screen start the crop, which names its output file in
		// EXTRA_OUTPUT.
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the crop's output itself, a 240 by 240 copy at the path the crop intent
		// gave, and the result also carries the bitmap under data.
		save(Bitmap.createScaledBitmap(picture, 240, 240, true), new File(output.getPath()));
		shadowOf(mine).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		final ImageLoadView face = (ImageLoadView) mine.findViewById(R.id.faceImageLoadView);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				String url = service.invokeUserInfo(mia.getSessionId(), mia.getUser().getId()).getFace();
				// Done when the server holds a face url, the face view's tag equals it and a
				// picture is on the view.
				return url.length() > 0 && url.equals(face.getTag()) && face.getDrawable() != null;
			}
		});
		// The local UserDAO row carries the same url.
		assertEquals(face.getTag(), new UserDAO(mine).getOne(null, "id = ?", new String[] { mia.getUser().getId() })
				.getFace());
		// again, the crop giving back no intent, as it may with an output file
		final Object first = face.getTag();
		shadowOf(mine).receiveResult(crop, Activity.RESULT_OK, null);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				String url = service.invokeUserInfo(mia.getSessionId(), mia.getUser().getId()).getFace();
				// A url different from the first shows that a second upload went through with the
				// result's intent null.
				return !url.equals(first) && url.equals(face.getTag());
			}
		});
	}

	/**
	 * Saves the bitmap as JPEG at quality 90 into the given file.
	 */
	private static void save(Bitmap bitmap, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	@Test
	public void logOutFromSettingsReturnsMainToHome() throws Exception {
		ServerTestSupport.logIn(RuntimeEnvironment.getApplication(), "otto");
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pos", 2)).setup().get();
		// pos 2 makes SettingActivity the embedded screen, as the next assertion checks; otto is
		// logged in before it is built.
		Activity setting = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(setting instanceof SettingActivity);
		// Robolectric's shadow answers getParent() from its own field, which LocalActivityManager doesn't set
		shadowOf(setting).setParent(main);

		setting.findViewById(R.id.setting_exit_btn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button confirms the logout; idling the looper then runs what the click
		// posted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new CommonPreferenceDAO(main).isLogined());
		assertEquals("", new CommonPreferenceDAO(main).getSessionId());
		// Main switches its embedded screen back to Home.
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof HomeActivity);
	}

	@Test
	public void settingsOpenSharingAppsUpdateAndSetSyncAndSave() throws Exception {
		// sam is logged in, so the sync below uploads under sam's session.
		LoginEntity sam = ServerTestSupport.logIn(RuntimeEnvironment.getApplication(), "sam");
		final SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		final CommonPreferenceDAO cpd = new CommonPreferenceDAO(setting);

		setting.findViewById(R.id.setting_share_text).performClick();
		assertEquals(ShareSettingActivity.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

		// recommended apps
		setting.findViewById(R.id.textRecommend).performClick();
		Intent appsIntent = shadowOf(setting).getNextStartedActivity();
		final AppRecommendActivity apps = Robolectric.buildActivity(AppRecommendActivity.class, appsIntent).setup()
				.get();
		final ListView appList = (ListView) apps.findViewById(R.id.appListView);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return appList.getAdapter().getCount() > 0;
			}
		});
		// The first app's url from the server; clicking row 0 must open exactly that url with
		// ACTION_VIEW.
		String url = service.invokeRecommendApp().get(0).getUrl();
		appList.performItemClick(null, 0, 0);
		Intent view = shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());

		// update check: the server's newer version, downloaded by UpgradeService
		setting.findViewById(R.id.setting_update_text).performClick();
		// The update check is a request, so the upgrade dialog shows only once its answer arrives.
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() instanceof com.melmezo.travel.views.UpgradeDialog;
			}
		});
		AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Taking the upgrade starts UpgradeService; the test then runs it by hand with the same
		// intent.
		Intent upgradeIntent = shadowOf(setting).getNextStartedService();
		assertEquals(UpgradeService.class.getName(), upgradeIntent.getComponent().getClassName());
		final File apk = new File(ImageUtils.getAvailableCacheDir(setting), "temp.apk");
		// Deleted first, so the file's length equals the server's reported size only after this
		// download has written it.
		apk.delete();
		Robolectric.buildService(UpgradeService.class, upgradeIntent).create().startCommand(0, 1);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return apk.length() == service.invokeCheckUpdate().getSize();
			}
		});
		// a version whose part has more digits than the server's is newer: no dialog
		shadowOf(setting.getPackageManager()).getInternalMutablePackageInfo(setting.getPackageName()).versionName =
				"10.0";
		setting.findViewById(R.id.setting_update_text).performClick();
		// After every load, the latest dialog is still the same object as before, so this check
		// showed none.
		ServerTestSupport.waitForLoads();
		assertTrue(upgrade == ShadowDialog.getLatestDialog());

		// sync only over WiFi (the test device has none): a new travel waits, until the switch is off
		setting.findViewById(R.id.wifi_sync_photo).performClick();
		assertTrue(cpd.isWifiSync());
		final TravelDAO travelDAO = new TravelDAO(setting);
		TravelEntity travel = new TravelEntity();
		// A local travel with state 1, not yet on the server, for the sync to pick up; the checks
		// below count state 1 rows locally and sam's travels on the server.
		travel.setId("local_1");
		travel.setUserId(sam.getUser().getId());
		travel.setTitle("Lakes");
		travel.setStatus("2");
		travel.setCover("");
		travel.setState(1);
		travelDAO.insert(travel);
		Robolectric.buildService(TravelUpdateService.class).create().startCommand(0, 1);
		// the service handles its intent on a thread of its own: it has looked and quit
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TravelUpdateService.TAG))
					if (item.msg.equals("wifisync set and no wifi, quit"))
						return true;
				return false;
			}
		});
		// The service quit before uploading: the travel still has state 1 and the server has none.
		assertEquals(1, travelDAO.query(null, "state = ?", new String[] { "1" }, null).size());
		assertEquals(0, service.invokeMyTravels(sam.getSessionId(), 10, 1).size());
		setting.findViewById(R.id.wifi_sync_photo).performClick();
		assertFalse(cpd.isWifiSync());
		// With the switch off, the next run uploads it and sam's list on the server shows one
		// travel.
		Robolectric.buildService(TravelUpdateService.class).create().startCommand(0, 1);
		waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return service.invokeMyTravels(cpd.getSessionId(), 10, 1).size() == 1;
			}
		});

		// camera photos on the card (the folder CameraActivity takes): on by default, the switch turns it off
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(cpd.isLocalSave());
		// With local saving on and the card mounted a camera folder is given; after the switch,
		// none is.
		assertNotNull(ImageUtils.getCameraSaveDir(setting));
		setting.findViewById(R.id.save_to_mobilephoto).performClick();
		assertFalse(cpd.isLocalSave());
		assertEquals(null, ImageUtils.getCameraSaveDir(setting));
	}
}
