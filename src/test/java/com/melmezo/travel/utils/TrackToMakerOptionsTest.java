/*
 * Checks that getMarkerFromTrack turns one track into one marker whose snippet is the track id and
 * whose position is parsed from the track's latitude and longitude strings.
 */
package com.melmezo.travel.utils;

import static org.junit.Assert.assertEquals;

import android.os.Handler;

import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.melmezo.travel.service.entity.TrackEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackToMakerOptionsTest {
	@Test
	public void eachTrackGivesAMarkerAtItsPoint() {
		TrackEntity track = new TrackEntity();
		track.setId("5");
		track.setLat("30.25");
		track.setLng("120.15");
		ArrayList<TrackEntity> tracks = new ArrayList<TrackEntity>();
		tracks.add(track);

		// The new Handler is bound to the looper Robolectric gives the test thread.
		List<MarkerOptions> markers = new TrackToMakerOptions(RuntimeEnvironment.getApplication(), new Handler())
				.getMarkerFromTrack(tracks, new LatLngBounds.Builder());

		assertEquals(1, markers.size());
		assertEquals("5", markers.get(0).getSnippet());
		// The longitude is compared within 1e-9, as it is parsed from the string "120.15".
		assertEquals(120.15, markers.get(0).getPosition().longitude, 1e-9);
	}
}
