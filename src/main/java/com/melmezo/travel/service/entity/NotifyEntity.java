/*
 * Serializable holder of thirteen string fields, each with a getter and a setter; id defaults to
 * null and every other field to an empty string.
 */
package com.melmezo.travel.service.entity;

public class NotifyEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String id;
	private String userId = "";
	private String userName = "";
	private String userFace = "";
	/**
	 * action and status are free strings that nothing here checks, so the meaning of each value
	 * lies with the code that sets and reads it.
	 */
	private String action = "";
	private String title = "";
	private String info = "";
	private String pic = "";
	private String status = "";
	private String cTime = "";
	/**
	 * travelId, recordId and commentId start empty, so a link that was never set reads as an empty
	 * string, and null appears only if a setter stored it.
	 */
	private String travelId = "";
	private String recordId = "";
	private String commentId = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getcTime() {
		return cTime;
	}

	public void setcTime(String cTime) {
		this.cTime = cTime;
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

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}
}
