/*
 * Holds a user's profile: name, face, email, ids for four external accounts, a follow flag and
 * five counts. LoginParser gets one through UserParser.toUser from the "user" object of a login
 * answer. Text fields start empty and id starts null; the flag starts false and the counts at 0.
 */
package com.melmezo.travel.service.entity;

public class UserEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name = "";
	private String face = "";
	private String email = "";
	/**
	 * The four external account ids are plain strings and stay empty until set.
	 */
	private String sinaUserId = "";
	private String qqUserId = "";
	private String xnUserId = "";
	private String dbUserId = "";
	/**
	 * A primitive boolean cannot tell an unknown state from a false one, so both read as false.
	 */
	private boolean follow;
	private int travelCount;
	private int photoCount;
	private int trackCount;
	private int fanCount;
	private int followCount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSinaUserId() {
		return sinaUserId;
	}

	public void setSinaUserId(String sinaUserId) {
		this.sinaUserId = sinaUserId;
	}

	public String getQqUserId() {
		return qqUserId;
	}

	public void setQqUserId(String qqUserId) {
		this.qqUserId = qqUserId;
	}

	public String getXnUserId() {
		return xnUserId;
	}

	public void setXnUserId(String xnUserId) {
		this.xnUserId = xnUserId;
	}

	public String getDbUserId() {
		return dbUserId;
	}

	public void setDbUserId(String dbUserId) {
		this.dbUserId = dbUserId;
	}

	public boolean isFollow() {
		return follow;
	}

	public void setFollow(boolean follow) {
		this.follow = follow;
	}

	public int getTravelCount() {
		return travelCount;
	}

	public void setTravelCount(int travelCount) {
		this.travelCount = travelCount;
	}

	public int getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(int photoCount) {
		this.photoCount = photoCount;
	}

	public int getTrackCount() {
		return trackCount;
	}

	public void setTrackCount(int trackCount) {
		this.trackCount = trackCount;
	}

	public int getFanCount() {
		return fanCount;
	}

	public void setFanCount(int fanCount) {
		this.fanCount = fanCount;
	}

	public int getFollowCount() {
		return followCount;
	}

	public void setFollowCount(int followCount) {
		this.followCount = followCount;
	}
}
