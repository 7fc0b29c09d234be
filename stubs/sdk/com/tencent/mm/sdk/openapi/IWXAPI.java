// Stand-in for the WeChat open SDK (a share service that can't be had here): the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
