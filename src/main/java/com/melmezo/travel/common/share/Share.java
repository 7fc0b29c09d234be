package com.melmezo.travel.common.share;

/**
 * 一个绑定的分享账号：授权令牌、账号id和名称，以及是否开启分享
 */
public class Share {
	public String accessToken;
	public String uid;
	public String userName;
	public boolean isOpen;
}
