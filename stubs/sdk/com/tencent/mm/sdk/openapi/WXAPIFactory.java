// Stand-in for the WeChat open SDK (a share service that can't be had here): its api keeps the last
// request sent, for getLastReq().
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	private static BaseReq lastReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				lastReq = req;
				return true;
			}
		};
	}

	public static BaseReq getLastReq() {
		return lastReq;
	}
}
