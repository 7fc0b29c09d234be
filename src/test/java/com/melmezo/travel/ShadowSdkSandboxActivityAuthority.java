package com.melmezo.travel;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric host fix: Android 15 asks this class, with the activity thread's system context, whether an activity
 * started through LocalActivityManager (MainActivity's embedded screens) belongs to an SDK sandbox. Robolectric's
 * activity thread has no system context, so the question is answered here: none does.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
