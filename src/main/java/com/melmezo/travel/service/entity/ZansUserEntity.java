/*
 * Holds one user entry tied to a travel and one of its records: the user's name, face and a time.
 * The travelId and recordId strings keep the ids of that travel and record. Text fields start
 * empty and id starts null.
 */
package com.melmezo.travel.service.entity;

public class ZansUserEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String id;
	private String travelId = "";
	private String recordId = "";
	private String userName = "";
	private String userFace = "";
	private String cTime = "";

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

	public String getcTime() {
		return cTime;
	}

	public void setcTime(String cTime) {
		this.cTime = cTime;
	}
}
