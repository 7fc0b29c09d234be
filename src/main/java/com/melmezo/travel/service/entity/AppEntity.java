/*
 * Plain serializable holder of five strings, each with a getter and a setter, and no logic of its
 * own.
 */
package com.melmezo.travel.service.entity;

public class AppEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts null while the other fields start as empty strings, so a reader must handle a null id
	 * but can use the others directly.
	 */
	private String id;
	private String name = "";
	private String icon = "";
	private String info = "";
	private String url = "";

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

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
