package com.melmezo.travel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melmezo.travel.ServerTestSupport;
import com.melmezo.travel.common.update.TravelUpdateService;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TravelEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BrowsingJobsTest {
	private TravelService service = new TravelService();

	@Before
	public void setUp() throws Exception {
		ServerTestSupport.startServer();
	}

	@After
	public void tearDown() {
		ServerTestSupport.stopServer();
	}

	/** A public travel by a new user, with a photo record at placeId on each given day. */
	private String publicTravel(LoginEntity author, String title, String placeId, String... days) throws Exception {
		String travelId = service.invokeAddTravel(author.getSessionId(), title, "test", "2");
		int row = 0;
		for (String day : days) {
			File file = File.createTempFile("pic", ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			out.write(new byte[] { 1, 2, 3, 4 });
			out.close();
			RecordEntity record = new RecordEntity();
			record.setTravelId(travelId);
			record.setUserId(author.getUser().getId());
			record.setType("photo");
			record.setTime("1400000000");
			record.setDay(day);
			record.setInfo(title + " " + day);
			record.setPlaceId(placeId);
			record.setLat("30.2741");
			record.setLng("120.1551");
			record.setRow(row++);
			record.setPic(file.getPath());
			service.invokeAddRecord(author.getSessionId(), record);
		}
		return travelId;
	}

	@Test
	public void splashStoresRecommendedTravelsAndHandsOffToMain() throws Exception {
		LoginEntity ann = ServerTestSupport.register("ann");
		publicTravel(ann, "Spring", "1003", "2014-05-13");
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertNotNull(welcome.findViewById(com.melmezo.travel.R.id.welcomeCoverView));
		final TravelDAO travelDAO = new TravelDAO(welcome);
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return welcome.isFinishing();
			}
		});
		ArrayList<TravelEntity> cached = travelDAO.query(null, "state = ?", new String[] { "4" }, null);
		assertEquals(1, cached.size());
		assertEquals("Spring", cached.get(0).getTitle());
		Intent service = shadowOf(welcome).getNextStartedService();
		assertEquals(TravelUpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent()
				.getClassName());
	}
}
