/*
 * Checks MarkerOperateUtil.mergeAllMarkers on three markers at the same point, each paired by
 * index with a track. After the merge the list holds one marker, and the merge map lists the two
 * absorbed markers under it. The count map holds the absorbed tracks' photo total, and the
 * projection comes from a MapView's map.
 */
package com.melmezo.travel.utils;

import static org.junit.Assert.assertEquals;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.melmezo.travel.service.entity.TrackEntity;
import com.melmezo.travel.service.entity.TrackPhotoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MarkerOperateUtilTest {
	@Test
	public void threeMarkersAtOnePlaceMergeIntoOneWithTheirPhotoCounts() {
		ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
		ArrayList<TrackEntity> tracks = new ArrayList<TrackEntity>();
		for (int i = 1; i <= 3; i++) {
			markers.add(new MarkerOptions().position(new LatLng(30.25, 120.15)));
			TrackEntity track = new TrackEntity();
			// Track i gets i photos, so the three tracks hold 1, 2 and 3.
			for (int k = 0; k < i; k++)
				track.getPhotoList().add(new TrackPhotoEntity());
			tracks.add(track);
		}
		// Kept before the merge, since the list is changed in place and only the first marker
		// remains.
		MarkerOptions first = markers.get(0);
		HashMap<MarkerOptions, ArrayList<MarkerOptions>> mergeMap = new HashMap<MarkerOptions, ArrayList<MarkerOptions>>();
		// Filled by mergeAllMarkers: the surviving marker gets 2 + 3 = 5, without the 1 photo of
		// its own track.
		HashMap<MarkerOptions, Integer> numMarker = new HashMap<MarkerOptions, Integer>();

		// Identical positions map to identical screen points under any camera or view size, so the
		// merge does not depend on the unlaid-out view.
		MarkerOperateUtil.mergeAllMarkers(markers, mergeMap, numMarker,
				new MapView(RuntimeEnvironment.getApplication()).getMap().getProjection(), tracks);

		assertEquals(1, markers.size());
		assertEquals(2, mergeMap.get(first).size());
		// the photos of the second and third tracks
		assertEquals(5, numMarker.get(first).intValue());
	}
}
