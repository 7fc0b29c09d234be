/*
 * Checks that the VoiceRecorder from getInstance can start recording again right after a stop, and
 * that the recorder it then holds is still recording 800 ms later.
 */
package com.melmezo.travel.common.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {

	@Test
	public void aRecordingStartedRightAfterAnotherGoesOn() throws Exception {
		// as the voice dialog's retry does: stop, then record again at once
		VoiceRecorder recorder = VoiceRecorder.getInstance(RuntimeEnvironment.getApplication());
		recorder.startRecording();
		recorder.stopRecording();
		recorder.startRecording();
		// Read after the second start, so the check is on whatever recorder that start left in the
		// field; the field name must match VoiceRecorder's.
		MediaRecorder second = ReflectionHelpers.getField(recorder, "mRecorder");
		// The wait gives anything queued by the first stop time to act before the state is read.
		Thread.sleep(800);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(second).getState());
		recorder.stopRecording();
	}
}
