/*
 * Serializable holder of a message's data: ten strings for ids, names, face, content, voice, time
 * and status, plus an int duration, each with a getter and a setter and no logic.
 */
package com.melmezo.travel.service.entity;

public class MsgEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Only id defaults to null; every other string starts empty.
	 */
	private String id;
	private String conversationId = "";
	private String fromUserId = "";
	private String toUserId = "";
	private String userName = "";
	private String userFace = "";
	private String content = "";
	private String voice = "";
	/**
	 * A primitive int, so it reads 0 when never set.
	 */
	private int duration;
	/**
	 * Held as a string with no parsing, so its format is whatever the setter receives.
	 */
	private String cTime = "";
	/** 对话列表中："0"表示有未读私信 */
	private String status = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getToUserId() {
		return toUserId;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserFace() {
		return userFace;
	}

	public void setUserFace(String userFace) {
		this.userFace = userFace;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getcTime() {
		return cTime;
	}

	public void setcTime(String cTime) {
		this.cTime = cTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
