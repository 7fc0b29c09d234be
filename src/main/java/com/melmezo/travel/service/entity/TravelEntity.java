/*
 * Holds one travel as a whole: its owner's name and face, title, cover, three times and the
 * counters shown for it. The counters are Strings starting at "0", not ints, so a caller must
 * parse them before doing arithmetic. Other text fields start empty and id starts null; state is
 * the only int and starts at 0.
 */
package com.melmezo.travel.service.entity;

public class TravelEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String id;
	private String localId = "";
	private String userId = "";
	private String userName = "";
	private String userFace = "";
	private String title = "";
	private String cover = "";
	private String cTime = "";
	private String oTime = "";
	private String dTime = "";
	/**
	 * Each counter from dayCount to recommendCount defaults to "0", so an unset count still parses
	 * as zero. Integer.parseInt would throw NumberFormatException on an empty or non-numeric
	 * string stored through a setter.
	 */
	private String dayCount = "0";
	private String photoCount = "0";
	private String textCount = "0";
	private String readCount = "0";
	private String commentCount = "0";
	private String recommendCount = "0";
	private String track = "";
	/**
	 * status is a String and state is an int. They are separate fields, and nothing here derives
	 * one from the other.
	 */
	private String status = "";
	private int state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocalId() {
		return localId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getcTime() {
		return cTime;
	}

	public void setcTime(String cTime) {
		this.cTime = cTime;
	}

	public String getoTime() {
		return oTime;
	}

	public void setoTime(String oTime) {
		this.oTime = oTime;
	}

	public String getdTime() {
		return dTime;
	}

	public void setdTime(String dTime) {
		this.dTime = dTime;
	}

	public String getDayCount() {
		return dayCount;
	}

	public void setDayCount(String dayCount) {
		this.dayCount = dayCount;
	}

	public String getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(String photoCount) {
		this.photoCount = photoCount;
	}

	public String getTextCount() {
		return textCount;
	}

	public void setTextCount(String textCount) {
		this.textCount = textCount;
	}

	public String getReadCount() {
		return readCount;
	}

	public void setReadCount(String readCount) {
		this.readCount = readCount;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}

	public String getRecommendCount() {
		return recommendCount;
	}

	public void setRecommendCount(String recommendCount) {
		this.recommendCount = recommendCount;
	}

	public String getTrack() {
		return track;
	}

	public void setTrack(String track) {
		this.track = track;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
