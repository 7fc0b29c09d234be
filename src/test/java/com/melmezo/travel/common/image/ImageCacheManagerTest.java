/*
 * Checks the two levels of the ImageCacheManager singleton. After put, the same bitmap object is
 * returned from memory. After clear, get decodes a new bitmap of the same size and nearly the same
 * colour from disk, and that bitmap is then served from memory as well.
 */
package com.melmezo.travel.common.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheManagerTest {

	@Test
	public void bitmapIsFoundInMemoryThenOnDisk() throws Exception {
		ImageCacheManager cacheManager = ImageCacheManager.getInstance(RuntimeEnvironment.getApplication());
		String url = "http://file.travel.example/Public/pic/1.jpg";
		// A solid 40x30 bitmap lets the size and a centre pixel be checked after the disk round
		// trip.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565);
		bitmap.eraseColor(Color.BLUE);

		cacheManager.put(url, bitmap);
		// put stores on an HttpTaskManager thread, memory first, then disk
		for (int i = 0; i < 200 && !cacheManager.containsDiskLruKey(url); i++) {
			// Up to 200 checks 50 ms apart, about ten seconds, before the assertion below gives
			// up.
			Thread.sleep(50);
		}
		assertTrue(cacheManager.containsDiskLruKey(url));
		assertSame(bitmap, cacheManager.get(url));

		// The assertNotSame below shows that after clear, get had to decode the entry again
		// instead of returning the object it was given.
		cacheManager.clear();
		Bitmap fromDisk = cacheManager.get(url);
		assertNotNull(fromDisk);
		assertNotSame(bitmap, fromDisk);
		assertEquals(40, fromDisk.getWidth());
		assertEquals(30, fromDisk.getHeight());
		// stored as JPEG, so the colour is kept only nearly
		int pixel = fromDisk.getPixel(20, 15);
		// The bounds allow for JPEG loss while still telling blue apart from any other colour.
		assertTrue(Color.blue(pixel) > 240 && Color.red(pixel) < 16 && Color.green(pixel) < 16);
		// the disk entry went back into memory
		assertSame(fromDisk, cacheManager.get(url));
	}
}
