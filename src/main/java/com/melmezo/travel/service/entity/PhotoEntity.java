/*
 * Serializable holder of eleven strings and three ints, each with a getter and a setter, and no
 * logic of its own.
 */
package com.melmezo.travel.service.entity;

public class PhotoEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Only id defaults to null; every other string starts empty.
	 */
	private String id;
	private String travelId = "";
	private String recordId = "";
	private String imagePath = "";
	private String userId = "";
	private String userName = "";
	private String userFace = "";
	private String info = "";
	private String cTime = "";
	/**
	 * placeId and placeName are set separately, and nothing here keeps them consistent with each
	 * other.
	 */
	private String placeId = "";
	private String placeName = "";
	/**
	 * The counts are primitive ints starting at 0, and the setters store any value given,
	 * negatives included.
	 */
	private int recommendCount;
	private int commentCount;
	/**
	 * An int like the counts, starting at 0 and stored as given.
	 */
	private int zaned;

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

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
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

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getcTime() {
		return cTime;
	}

	public void setcTime(String cTime) {
		this.cTime = cTime;
	}

	public String getPlaceId() {
		return placeId;
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public int getRecommendCount() {
		return recommendCount;
	}

	public void setRecommendCount(int recommendCount) {
		this.recommendCount = recommendCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getZaned() {
		return zaned;
	}

	public void setZaned(int zaned) {
		this.zaned = zaned;
	}
}
