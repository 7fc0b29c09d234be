/*
 * Checks FileDownLoader when storage or the network is missing. With external storage unmounted,
 * checkIsDownLoaded reports false. When a background download cannot connect, no exception may
 * escape to any thread and the file must still not count as downloaded.
 */
package com.melmezo.travel.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownLoaderTest {
	@After
	public void tearDown() {
		// Clears the proxy that the download test sets, so later tests connect normally.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void withoutStorageNothingIsDownloaded() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(FileDownLoader.checkIsDownLoaded("/Public/voice/1.amr"));
	}

	@Test
	public void aFailedDownloadEndsQuietly() throws Exception {
		// nothing answers on this port: the request fails as without a network
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Throwable[] uncaught = new Throwable[1];
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler catches exceptions from any thread that has no handler of its own,
		// including the downloader's background thread, and stores them for the check.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				uncaught[0] = e;
			}
		});
		try {
			new FileDownLoader().downLoadFileOnBackgruand("/Public/voice/1.amr", 1);
			// The 2-second wait gives the background work time to fail before the checks.
			Thread.sleep(2000);
		} finally {
			// Restored in finally, so other tests keep the usual reporting even if the download
			// call throws.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertNull(uncaught[0]);
		assertFalse(FileDownLoader.checkIsDownLoaded("/Public/voice/1.amr"));
	}
}
