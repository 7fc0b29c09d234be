/*
 * Tests how ShareBindManager binds social accounts, using the SignInService stub for sign-in and
 * the stub ApiServer for the travel server, which is reached through an HTTP proxy on its local
 * port. The first test opens OAuth for site 10, completes sign-in, reads the binding back through
 * a new manager, posts through it, and clears it. The second test registers a travel account and
 * binds a QQ uid to it on the server. It then checks that signing in through site 13 logs that
 * account in, broadcasts third_login.success, and stores the binding.
 */
package com.melmezo.travel.common.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melmezo.travel.ServerTestSupport;
import com.melmezo.travel.service.dao.BaseDAO;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.TravelProvider;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import snsstub.SignInService;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ShareBindManagerTest {

	@Before
	public void setUp() throws Exception {
		// binding also tells the travel server (connect/setBind) in the background
		int port = ApiServer.start(0);
		// Routing the JVM's plain HTTP connections through the stub's port lets the example host
		// names in the requests reach it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port + "");
	}

	@After
	public void tearDown() {
		ApiServer.stop();
		// Clearing the properties stops the proxy from carrying over into later tests.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void bindingIsKeptUntilCleared() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShareBindManager manager = new ShareBindManager(context);
		// No binding exists for site 10 before OAuth.
		assertNull(manager.getBindShare(10));

		manager.openShareOAuth(10, true);
		ServerTestSupport.signIn();
		// A second manager instance finds the binding, so the binding is stored rather than kept
		// only in the first instance.
		Share share = new ShareBindManager(context).getBindShare(10);
		assertNotNull(share);
		assertTrue(share.isOpen);
		// The bound uid belongs to the account the stub issued this token to.
		assertEquals(SignInService.byToken(share.accessToken).uid, share.uid);
		// Binding site 10 leaves site 13 unbound.
		assertNull(manager.getBindShare(13));

		// The stub records the text and picture path of the latest post, checked against what was
		// sent.
		assertTrue(manager.sendContentWithPic(10, "hello", "/sdcard/a.jpg"));
		List<SignInService.Post> posts = SignInService.getPosts();
		assertEquals("hello", posts.get(posts.size() - 1).text);
		assertEquals("/sdcard/a.jpg", posts.get(posts.size() - 1).pic);

		manager.clearBindShare(10);
		assertNull(manager.getBindShare(10));
	}

	@Test
	public void boundAccountLogsIn() throws Exception {
		// Registers TravelProvider under the app's authority so that content-provider calls made
		// during login resolve under Robolectric.
		Robolectric.setupContentProvider(TravelProvider.class, BaseDAO.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		SignInService.Account account = SignInService.signIn(SignInService.QQ);
		// Registers a travel account on the stub server directly, giving the sessionId and user id
		// used below.
		JSONObject reg = new JSONObject(ShareUils.getData("http://www.travel-api.example/Mobile/reg?email=q@x.example&password=p&name=qq"));
		// Binds the QQ uid to that account on the server, so a later QQ sign-in finds an owner.
		ShareUils.getData("http://www.travel-api.example/Mobile/setBind?site=qq&uid=" + account.uid + "&sessionId="
				+ reg.getString("sessionId"));

		final AtomicBoolean received = new AtomicBoolean();
		// RECEIVER_NOT_EXPORTED keeps the receiver to broadcasts from the app itself.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.set(true);
			}
		}, new IntentFilter("third_login.success"), Context.RECEIVER_NOT_EXPORTED);
		// The test pairs site 13 with the QQ account bound above.
		new ShareBindManager(context).openShareOAuth(13, true);
		ServerTestSupport.signIn();
		assertTrue(received.get());
		// The login stored locally is the account registered above, found through the binding.
		assertEquals(reg.getJSONObject("user").getString("id"), new CommonPreferenceDAO(context).getLoginUserId());
		assertEquals(account.uid, new ShareBindManager(context).getBindShare(13).uid);
	}
}
