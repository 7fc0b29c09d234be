/*
 * Serializable holder of eleven fields: a long id, data and title strings, three long time values,
 * int width and height, double latitude and longitude, and an int orientation, each with a getter
 * and a setter.
 */
package com.melmezo.travel.service.entity;

public class MediaImageEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * A primitive long, so an unset id reads 0 rather than null.
	 */
	private long id;
	private String data = "";
	private String title = "";
	/**
	 * These three longs start at 0, and nothing here converts units, so each holds exactly what
	 * its setter received.
	 */
	private long dateAdded;
	private long dateModified;
	private long dateTaken;
	private int width;
	private int height;
	/**
	 * Doubles start at 0.0, so by value alone an unset location cannot be told apart from latitude
	 * 0 and longitude 0.
	 */
	private double latitude;
	private double longitude;
	private int orientation;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(long dateAdded) {
		this.dateAdded = dateAdded;
	}

	public long getDateModified() {
		return dateModified;
	}

	public void setDateModified(long dateModified) {
		this.dateModified = dateModified;
	}

	public long getDateTaken() {
		return dateTaken;
	}

	public void setDateTaken(long dateTaken) {
		this.dateTaken = dateTaken;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
}
