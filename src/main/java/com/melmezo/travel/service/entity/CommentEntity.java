/*
 * Serializable holder of ten string fields, each with a getter and a setter, and no logic of its
 * own.
 */
package com.melmezo.travel.service.entity;

public class CommentEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Only id defaults to null; the others default to empty strings, so an unset travelId or
	 * replyId reads as an empty string, and a null shows up only if a setter stored one.
	 */
	private String id;
	private String travelId = "";
	private String recordId = "";
	private String userId = "";
	private String userName = "";
	private String userFace = "";
	private String content = "";
	/**
	 * Held as a string with no parsing, so its format is whatever the setter receives.
	 */
	private String cTime = "";
	private String replyId = "";
	private String photoPath = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTravelId() {
		return travelId;
	}

	public void setTravelId(String travelId) {
		this.travelId = travelId;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public String getcTime() {
		return cTime;
	}

	public void setcTime(String cTime) {
		this.cTime = cTime;
	}

	public String getReplyId() {
		return replyId;
	}

	public void setReplyId(String replyId) {
		this.replyId = replyId;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
}
