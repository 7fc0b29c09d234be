/*
 * Checks ProcessImageUtil's size helpers with worked sizes: sampleSize's power of two, fitSize's
 * proportional fit into a box and cutThumb's exact output size.
 */
package com.melmezo.travel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessImageUtilTest {

	@Test
	public void sampleSizeIsLargestPowerOfTwoKeepingTheFittedSize() {
		// 4000x3000 fits a 1200 box as 1200x900; a factor of 2 gives 2000x1500, still at least
		// that size, but 4 gives 1000x750, too small. For 400x300 in an 80 box, 4 gives 100x75 and
		// 8 gives 50x37. 60x40 already fits, so the factor is 1.
		assertEquals(2, ProcessImageUtil.sampleSize(4000, 3000, 1200, 1200));
		assertEquals(4, ProcessImageUtil.sampleSize(400, 300, 80, 80));
		assertEquals(1, ProcessImageUtil.sampleSize(60, 40, 80, 80));
	}

	@Test
	public void fitSizeKeepsProportionsWithinTheBox() {
		assertArrayEquals(new int[] { 1200, 900 }, ProcessImageUtil.fitSize(2000, 1500, 1200, 1200));
		// 100x200 is limited by its height: 80/200 = 0.4 gives 40x80; 60x40 already fits and is
		// not enlarged.
		assertArrayEquals(new int[] { 40, 80 }, ProcessImageUtil.fitSize(100, 200, 80, 80));
		assertArrayEquals(new int[] { 60, 40 }, ProcessImageUtil.fitSize(60, 40, 80, 80));
	}

	@Test
	public void cutThumbGivesExactlyTheAskedSize() {
		// A 3:1 source cut to a square must still give exactly 150x150.
		Bitmap src = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		Bitmap thumb = ProcessImageUtil.cutThumb(src, 150, 150);
		assertEquals(150, thumb.getWidth());
		assertEquals(150, thumb.getHeight());
	}
}
