package com.melmezo.travel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as its Android host: the API server replacement is started (unless
 * -Dhttp.proxyPort points at one already running), the manifest's launcher activity is launched as Android would,
 * its 2-second hand-off runs, and what the screen it lands on shows is printed.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		if (System.getProperty("http.proxyPort") == null)
			ServerTestSupport.startServer();
		Activity screen = launch();
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView(), "");
	}

	/** Launches the launcher activity and follows what it starts until a screen stays. */
	public static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Intent intent = main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
				intent).setup().get();
		final Activity first = activity;
		ServerTestSupport.waitFor(new ServerTestSupport.Condition() {
			public boolean holds() {
				return first.isFinishing();
			}
		});
		Intent next = shadowOf(activity).getNextStartedActivity();
		activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(
				Activity.class), next).setup().get();
		// Let the embedded screen's first loads arrive.
		ServerTestSupport.settle(1500);
		return activity;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), indent + (view instanceof android.widget.AdapterView ? "  - " : ""));
		}
	}
}
