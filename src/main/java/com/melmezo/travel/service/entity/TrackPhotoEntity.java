/*
 * Holds one photo of a track: its track id, picture reference, position as lat and lng strings,
 * and a time. String fields start empty, and id starts null until set.
 */
package com.melmezo.travel.service.entity;

public class TrackPhotoEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Holds the id of the track the photo belongs to. TrackParser fills photos through
	 * TrackPhotoParser.toTrackPhoto.
	 */
	private String trackId = "";
	private String pic = "";
	private String lat = "";
	private String lng = "";
	private String bTime = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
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
}
