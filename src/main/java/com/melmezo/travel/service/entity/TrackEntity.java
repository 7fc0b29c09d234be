/*
 * Holds a track: its owner, title, address, evaluation, position and a time, plus the photos
 * attached to it. Text fields start empty except id, which starts null, and coordinates are kept
 * as strings. The photo list starts as an empty ArrayList, and TrackParser.toTrack replaces it
 * with a list it builds itself.
 */
package com.melmezo.travel.service.entity;

import java.util.ArrayList;

public class TrackEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String id;
	private String userId = "";
	private String title = "";
	private String address = "";
	private String evaluate = "";
	private String lat = "";
	private String lng = "";
	private String bTime = "";
	/**
	 * The getter hands out this very list and the setter stores the list it is given. Changes a
	 * caller makes to that list are therefore seen through the entity.
	 */
	private ArrayList<TrackPhotoEntity> photoList = new ArrayList<TrackPhotoEntity>();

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getEvaluate() {
		return evaluate;
	}

	public void setEvaluate(String evaluate) {
		this.evaluate = evaluate;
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

	public String getbTime() {
		return bTime;
	}

	public void setbTime(String bTime) {
		this.bTime = bTime;
	}

	public ArrayList<TrackPhotoEntity> getPhotoList() {
		return photoList;
	}

	public void setPhotoList(ArrayList<TrackPhotoEntity> photoList) {
		this.photoList = photoList;
	}
}
