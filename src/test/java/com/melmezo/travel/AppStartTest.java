/*
 * Checks that a cold launch against the local API server lands on MainActivity with the
 * recommended list showing a travel the server already holds. setUp starts the server before each
 * test and tearDown stops it, so the travel added through TravelService before AppStart.launch is
 * what the list loads.
 */
package com.melmezo.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmezo.travel.activity.MainActivity;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.entity.LoginEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Before
	public void setUp() throws Exception {
		ServerTestSupport.startServer();
	}

	@After
	public void tearDown() {
		ServerTestSupport.stopServer();
	}

	@Test
	public void startLandsOnHomeListingTheServersTravels() throws Exception {
		LoginEntity author = ServerTestSupport.register("ann");
		// Added through the service rather than the screens, so it is on the server before launch.
		new TravelService().invokeAddTravel(author.getSessionId(), "Spring in Kyoto", "", "2");

		Activity screen = AppStart.launch();

		assertEquals(MainActivity.class, screen.getClass());
		FrameLayout container = (FrameLayout) screen.findViewById(R.id.container);
		final ListView list = (ListView) container.getChildAt(0).findViewById(R.id.jingxuanListView);
		// the list's load may take longer than launch's settling time
		final boolean[] shown = new boolean[1];
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				for (int i = 0; i < list.getChildCount(); i++) {
					TextView title = (TextView) list.getChildAt(i).findViewById(R.id.homeListItemTitleTextView);
					shown[0] |= title != null && "Spring in Kyoto".equals(title.getText().toString());
				}
				return shown[0];
			}
		});
		assertTrue(shown[0]);
	}
}
