// Stand-in for the Baidu push SDK (a push service that can't be had here): starting it does nothing.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}
}
