/*
 * Holds a name and a number string with a Bitmap photo, each with a getter and a setter.
 */
package com.melmezo.travel.service.entity;

import android.graphics.Bitmap;

public class PhoneContactsEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String name = "";
	private String number = "";
	/**
	 * Null until setPhoto is called, while the two strings start empty.
	 */
	private Bitmap photo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}
}
