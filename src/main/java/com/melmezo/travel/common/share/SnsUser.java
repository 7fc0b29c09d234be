/*
 * Plain public fields that callers set directly; a new instance's state is invite until a caller
 * changes it.
 */
package com.melmezo.travel.common.share;

/**
 * 社交网站的好友，及其在旅行记的账号（uid、hostName、hostImageUrl）
 */
public class SnsUser {
	/** 已关注、未关注、未注册（邀请） */
	public enum State {
		follow, notfollow, invite
	}

	public String id;
	public String name;
	public String accout;
	public String smallImageUrl;
	public String uid;
	public String hostName;
	public String hostImageUrl;
	public State state = State.invite;
}
