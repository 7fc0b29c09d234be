/*
 * Checks that an ImageLoadView whose URL is replaced keeps the newer picture when the loader for
 * its old URL finishes late. The test also checks that a thumbnail loader neither replaces a
 * cached picture nor stores its own URL as a disk entry. The stub server serves the images, and
 * each URL comes from the TRAVEL517_IMAGE format with the same source path but different numbers,
 * so every URL is a separate cache key.
 */
package com.melmezo.travel.common.image;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.melmezo.travel.ServerTestSupport;
import com.melmezo.travel.common.ApiConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadViewTest {

	@Before
	public void setUp() throws Exception {
		ServerTestSupport.startServer();
	}

	@After
	public void tearDown() {
		ServerTestSupport.stopServer();
	}

	@Test
	public void aLoaderThatEndsAfterTheRowWasReusedKeepsToItsOwnUrl() throws Exception {
		ImageCacheManager cacheManager = ImageCacheManager.getInstance(RuntimeEnvironment.getApplication());
		// The two URLs differ only in their numbers, so each is cached on its own.
		String first = String.format(ApiConstant.TRAVEL517_IMAGE, 40, 30, "c", "/Public/bg/default.jpg");
		String second = String.format(ApiConstant.TRAVEL517_IMAGE, 60, 20, "c", "/Public/bg/default.jpg");
		// The main-looper Handler delivers load results to the views.
		Handler handler = new Handler(Looper.getMainLooper());
		ImageLoadView row = new ImageLoadView(RuntimeEnvironment.getApplication());
		row.setImageUrl(first, handler);
		// The second URL replaces the first, the way a recycled list row gets a new picture.
		row.setImageUrl(second, handler);
		ServerTestSupport.waitForLoads();
		// The object cached for the second URL, compared by identity further down.
		Bitmap secondPicture = cacheManager.get(second);
		// the loader of the row's first picture ends now
		new ImageLoader(first, row).run();
		String third = String.format(ApiConstant.TRAVEL517_IMAGE, 50, 50, "c", "/Public/bg/default.jpg");
		ImageLoadView other = new ImageLoadView(RuntimeEnvironment.getApplication());
		other.setImageUrl(second, handler);
		// A thumbnail loader for another URL runs against a view that shows the second URL.
		new ImageLoaderThumb(third, other).run();
		ServerTestSupport.waitForLoads();

		// Neither late loader replaced the cached picture for the second URL.
		assertSame(secondPicture, cacheManager.get(second));
		// The row still shows the second picture, not the one its first loader fetched.
		assertSame(secondPicture, ((BitmapDrawable) row.getDrawable()).getBitmap());
		// a thumbnail is kept as its URL's thumbnail, not as the picture
		assertFalse(cacheManager.containsDiskLruKey(third));
	}
}
