/*
 * Builds a VoiceView from an empty attribute set as a layout would, clicks every child and sends a
 * back-key release; with no assertions, it passes if none of this throws.
 */
package com.melmezo.travel.views;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceViewTest {
	@Test
	public void aPanelFromALayoutTakesItsButtonsAndBack() {
		VoiceView view = new VoiceView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		for (int i = 0; i < view.getChildCount(); i++)
			view.getChildAt(i).performClick();
		view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
