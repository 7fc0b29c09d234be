/*
 * Runs TravelService calls against an in-process ApiServer. setUp starts the server and points the
 * JVM's HTTP proxy properties at it, so the service's requests reach it whatever host they name;
 * tearDown stops the server and clears the properties. Each test registers its users, then passes
 * the values the server returns, such as the session id, user id and travel id, into later calls.
 * Together the tests check login errors, records with pictures, follows and fans, and likes with
 * their notices.
 */
package com.melmezo.travel.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.entity.NotifyEntity;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.net.HttpGetConnector;
import com.melmezo.travel.service.net.HttpTaskManager;
import com.melmezo.travel.service.request.FileRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TravelServiceTest {
	private TravelService service;

	@Before
	public void setUp() throws Exception {
		// The proxy port comes from start's return value, not from the 0 passed in, so the proxy
		// points where the server really listens.
		int port = ApiServer.start(0);
		// These are the standard properties that java.net HTTP connections read, which is how
		// requests for the real API host end up at the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port + "");
		service = new TravelService();
	}

	@After
	public void tearDown() {
		// Clearing the proxy properties keeps later tests in the same JVM from sending traffic to
		// a stopped server.
		ApiServer.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void wrongPasswordGivesServerMessage() throws Exception {
		// Registers first, so the login below fails only because of the password.
		service.invokeReg("ann@example.com", "secret", "ann");
		// One-element arrays let the anonymous Runnable, which can only capture effectively final
		// locals, hand the exception back to the test thread.
		final ServiceException[] caught = new ServiceException[1];
		final CountDownLatch done = new CountDownLatch(1);
		// As LoginActivity calls it: on the task manager's thread.
		HttpTaskManager.getInstance().submit(new Runnable() {
			public void run() {
				try {
					service.invokeLogin("ann@example.com", "wrong");
				} catch (ServiceException e) {
					caught[0] = e;
				}
				done.countDown();
			}
		});
		// Waits up to 20 seconds for the task, so a hung request fails here instead of blocking
		// the test.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertNotNull(caught[0]);
		// The server's message text becomes the exception message, and the code for this error is
		// 0.
		assertEquals("wrong email or password", caught[0].getMessage());
		assertEquals(0, caught[0].getCode());
	}

	@Test
	public void addedRecordIsReadBackWithItsPicture() throws Exception {
		service.invokeReg("ann@example.com", "secret", "ann");
		LoginEntity login = service.invokeLogin("ann@example.com", "secret");
		String sessionId = login.getSessionId();
		String travelId = service.invokeAddTravel(sessionId, "Spring", "test", "2");

		// Eight known bytes, compared with the downloaded ones at the end, so any change along the
		// upload or download path shows as a mismatch.
		byte[] picture = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
		File file = File.createTempFile("pic", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(picture);
		out.close();
		RecordEntity record = new RecordEntity();
		record.setTravelId(travelId);
		record.setUserId(login.getUser().getId());
		record.setType("photo");
		record.setTime("1400000000");
		record.setDay("2014-05-13");
		record.setInfo("West Lake");
		record.setRow(3);
		// A local file path goes in; the record that invokeAddRecord returns carries a server path
		// under /Public/ instead.
		record.setPic(file.getPath());
		RecordEntity added = service.invokeAddRecord(sessionId, record);
		assertTrue(added.getPic().startsWith("/Public/"));

		// Read back through a separate call, so the id, info and row must survive storage on the
		// server, not just appear in the add response.
		ArrayList<RecordEntity> records = service.invokeRecords(sessionId, travelId, "1");
		assertEquals(1, records.size());
		assertEquals(added.getId(), records.get(0).getId());
		assertEquals("West Lake", records.get(0).getInfo());
		assertEquals(3, records.get(0).getRow());

		// Fetches the picture by the server path from the listing and reads it one byte at a time
		// until read returns -1.
		InputStream in = new HttpGetConnector(new FileRequest(records.get(0).getPic())).getGetResponse();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
			bytes.write(b);
		assertArrayEquals(picture, bytes.toByteArray());
	}

	@Test
	public void recordWithoutInfoOrPlaceNameIsAddedAndEdited() throws Exception {
		service.invokeReg("ann@example.com", "secret", "ann");
		LoginEntity login = service.invokeLogin("ann@example.com", "secret");
		String sessionId = login.getSessionId();
		RecordEntity record = new RecordEntity();
		record.setTravelId(service.invokeAddTravel(sessionId, "Spring", "test", "2"));
		record.setUserId(login.getUser().getId());
		record.setType("text");
		record.setTime("1400000000");
		record.setDay("2014-05-13");
		// Both optional text fields are null on add and again on edit; the edit must still
		// succeed, and info comes back as an empty string, not null.
		record.setInfo(null);
		record.setPlaceName(null);
		RecordEntity added = service.invokeAddRecord(sessionId, record);
		added.setInfo(null);
		added.setPlaceName(null);
		assertEquals("", service.invokeEditRecord(sessionId, added).getInfo());
	}

	@Test
	public void followShowsInFollowsAndFans() {
		// invokeReg returns a LoginEntity, so each user's session and id come straight from
		// registration without a separate login.
		LoginEntity ann = service.invokeReg("ann@example.com", "secret", "ann");
		LoginEntity bob = service.invokeReg("bob@example.com", "secret", "bob");
		// ann follows bob; the follow list is then read under ann's session and the fan list under
		// bob's, both with the same 10 and 1 arguments.
		assertTrue(service.invokeFollow(ann.getSessionId(), bob.getUser().getId()));

		ArrayList<UserEntity> follows = service.invokeFollows(ann.getSessionId(), ann.getUser().getId(), 10, 1);
		assertEquals(1, follows.size());
		assertEquals("bob", follows.get(0).getName());
		ArrayList<UserEntity> fans = service.invokeFans(bob.getSessionId(), bob.getUser().getId(), 10, 1);
		assertEquals(1, fans.size());
		assertEquals(ann.getUser().getId(), fans.get(0).getId());
	}

	@Test
	public void likeReachesOwnersNotices() {
		LoginEntity ann = service.invokeReg("ann@example.com", "secret", "ann");
		LoginEntity bob = service.invokeReg("bob@example.com", "secret", "bob");
		String travelId = service.invokeAddTravel(ann.getSessionId(), "Spring", "test", "2");

		// invokeZan returns a count: 1 after bob's first like and 2 after his second, so a repeat
		// like by the same user is counted again, not ignored.
		assertEquals(1, service.invokeZan(bob.getSessionId(), travelId, ""));
		ArrayList<NotifyEntity> notices = service.invokeNotify(ann.getSessionId(), 10, 1);
		assertEquals(1, notices.size());
		// The notice goes to the owner, ann, and carries the action zanTravel and the liker's
		// name.
		assertEquals("zanTravel", notices.get(0).getAction());
		assertEquals("bob", notices.get(0).getUserName());
		assertEquals(2, service.invokeZan(bob.getSessionId(), travelId, ""));
	}
}
