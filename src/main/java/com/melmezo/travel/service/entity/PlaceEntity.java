/*
 * Serializable holder of nine string fields, each with a getter and a setter; the two counts are
 * also kept as strings.
 */
package com.melmezo.travel.service.entity;

public class PlaceEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Only id defaults to null; every other field starts with a value.
	 */
	private String id;
	private String title = "";
	private String cover = "";
	private String info = "";
	/**
	 * The counts start as "0" rather than empty, so an unset count still parses as a number.
	 */
	private String photoCount = "0";
	private String travelCount = "0";
	private String type = "";
	/**
	 * lat and lng start empty, which Double.parseDouble would reject, unlike the counts.
	 */
	private String lat = "";
	private String lng = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(String photoCount) {
		this.photoCount = photoCount;
	}

	public String getTravelCount() {
		return travelCount;
	}

	public void setTravelCount(String travelCount) {
		this.travelCount = travelCount;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
}
