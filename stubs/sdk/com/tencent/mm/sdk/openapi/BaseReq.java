// Stand-in for the WeChat open SDK (a share service that can't be had here): a request to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	public String transaction;
}
