// Stand-in for the KCT outside tool the welcome screen starts (can't be had here): starts nothing.
package com.lvxingji.com;

import android.app.Activity;

public class KCTManager {

	public static void starAPKOutCFTool(Activity activity) {
	}
}
