/*
 * Tests VoicePlayer with clips given as server paths that are not yet downloaded. When the data
 * source fails, the callback reports only a stop; when preparing succeeds, it reports a start with
 * the clip's duration. Robolectric's ShadowMediaPlayer is primed for each full URL that
 * FileDownLoader builds, and external storage reads as mounted throughout.
 */
package com.melmezo.travel.common.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.melmezo.travel.ServerTestSupport;
import com.melmezo.travel.utils.FileDownLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VoicePlayerTest {
	/**
	 * System property that Robolectric's ShadowMediaPlayer reads to decide how to handle a call
	 * made in a state that does not allow it.
	 */
	private static final String STATE_BEHAVIOR = "robolectric.shadowMediaPlayer.invalidStateBehavior";
	/**
	 * Callback events in arrival order, e.g. "start 3000" or "stop".
	 */
	private final ArrayList<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		ServerTestSupport.startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the player goes to its error state when called in a state that does not allow the call
		System.setProperty(STATE_BEHAVIOR, "EMULATE");
	}

	@After
	public void tearDown() {
		System.clearProperty(STATE_BEHAVIOR);
		ServerTestSupport.stopServer();
	}

	/** Taps play on a clip of the server not downloaded yet, and waits for what the button is told. */
	private void play(String part) throws Exception {
		// Cleared on each call, so each assertion sees only this play's events.
		events.clear();
		VoicePlayer.getInstance().play(part, new VoicePlayer.VoicePlayCallback() {
			public void onVoiceStartCallback(long duration) {
				events.add("start " + duration);
			}

			public void onVoiceStopCallback() {
				events.add("stop");
			}
		});
		// Up to 100 rounds 20 ms apart, about two seconds, each idling the main looper so that
		// callbacks posted there run; the loop stops at the first event.
		for (int i = 0; i < 100 && events.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aRemoteClipStartsWhenPreparedOrStopsWhenItFails() throws Exception {
		String gone = "/Public/voice/gone.amr";
		String clip = "/Public/voice/clip.amr";
		FileDownLoader downloader = new FileDownLoader();
		// Setting this URL as the data source throws an IOException. The player has to build the
		// same full URL for the shadow to match it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(downloader.converPartUrl2AllUrl(gone, 1)),
				new IOException("not found"));
		// A MediaInfo with a duration of 3000 ms and no preparation delay, which is where "start
		// 3000" comes from.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloader.converPartUrl2AllUrl(clip, 1)),
				new ShadowMediaPlayer.MediaInfo(3000, 0));

		play(gone);
		// The failed clip gives a single stop and never a start.
		assertEquals("[stop]", events.toString());
		// so the next tap plays
		play(clip);
		assertEquals("[start 3000]", events.toString());
	}
}
