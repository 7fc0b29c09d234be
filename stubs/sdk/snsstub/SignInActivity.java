// Stand-in for the sign-in page of the Sina, Tencent QQ, Renren and Douban services, which can't be had here.
package snsstub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The service's sign-in page: signs in on the service (SignInService.signIn), hands the account to the caller's
 * listener off the UI thread, and closes once the listener has returned, so the screen below resumes after it.
 */
public class SignInActivity extends Activity {

	public interface Listener {
		void onSignedIn(SignInService.Account account);
	}

	private static Listener pending;

	public static void open(Context context, String service, Listener listener) {
		pending = listener;
		Intent intent = new Intent(context, SignInActivity.class).putExtra("service", service);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String service = getIntent().getStringExtra("service");
		TextView text = new TextView(this);
		text.setText("正在登录" + service + "…");
		setContentView(text);
		final SignInService.Account account = SignInService.signIn(service);
		final Listener listener = pending;
		pending = null;
		new Thread() {
			public void run() {
				if (listener != null)
					listener.onSignedIn(account);
				runOnUiThread(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		}.start();
	}
}
